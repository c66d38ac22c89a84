package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.WatchID_AppID;

import java.util.ArrayList;

public class SyncWatchAppReq extends BaseReq

{
    private int cmd;

    private ArrayList<WatchID_AppID> apps;

    /**
     * The did argument is stored as cmd. apps is kept by reference, not copied.
     */
    public SyncWatchAppReq(String token, int app_userid, String client_id, int did, ArrayList<WatchID_AppID> apps) {
        super(token, app_userid, client_id);
        this.cmd = did;
        this.apps = apps;
    }

}
