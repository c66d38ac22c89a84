/*
 * Response listing AppDetail entries; getApps returns that list by reference.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppDetail;

import java.util.ArrayList;

/**
 * 即将到期的包月应用
 */
public class NearDeadlineAppListRsp extends BaseRsp {
    private ArrayList<AppDetail> apps;

    public ArrayList<AppDetail> getApps() {
        return apps;
    }
}
