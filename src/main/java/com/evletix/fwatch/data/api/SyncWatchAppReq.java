/*
 * Sync request that pairs a command number with a list of WatchID_AppID entries; both fields have
 * no accessors and are set only in the constructor.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.WatchID_AppID;

import java.util.ArrayList;

public class SyncWatchAppReq extends BaseReq

{
    private int cmd;

    private ArrayList<WatchID_AppID> apps;

    /**
     * apps is kept by reference, not copied.
     */
    public SyncWatchAppReq(String mobile, int app_userid, String token, int cmd, ArrayList<WatchID_AppID> apps) {
        super(mobile, app_userid, token);
        this.cmd = cmd;
        this.apps = apps;
    }

}
