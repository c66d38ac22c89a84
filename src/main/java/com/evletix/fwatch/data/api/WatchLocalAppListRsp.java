/*
 * Response carrying a watch's app list in watch_list on top of BaseRsp's fields; watch_list stays
 * null unless set.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppDetail;

import java.util.ArrayList;

/**
 * 手表APP列表响应
 */
public class WatchLocalAppListRsp extends BaseRsp {
    private ArrayList<AppDetail> watch_list;

    public ArrayList<AppDetail> getWatch_list() {
        return watch_list;
    }

    public void setWatch_list(ArrayList<AppDetail> watch_list) {
        this.watch_list = watch_list;
    }
}
