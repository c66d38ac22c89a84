/*
 * Response for an expanded list. It carries app details, AppSubject items, a total and a type
 * value beside the BaseRsp result fields.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.data.AppSubject;

import java.util.ArrayList;

/**
 *  专题展开列表 接收返回数据
 *
 */
public class AppItemListRsp extends BaseRsp {

    private ArrayList<AppDetail> apps;
    private ArrayList<AppSubject> items;
    private int total;
    private int type;

    public ArrayList<AppDetail> getApps() {
        // A null apps list is replaced by a new empty list that is kept, so callers can loop
        // without a null check; getItems has no such default and may return null.
        if (apps == null) {
            apps = new ArrayList<AppDetail>();
        }
        return apps;
    }

    public ArrayList<AppSubject> getItems() {
        return items;
    }

    public int getTotal() {
        return total;
    }

    public int getType() {
        return type;
    }

    public void setApps(ArrayList<AppDetail> apps) {
        this.apps = apps;
    }

    public void setItems(ArrayList<AppSubject> items) {
        this.items = items;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setType(int type) {
        this.type = type;
    }

}
