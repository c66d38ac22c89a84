/*
 * Pairs a watch user id with an app id. The only constructor takes both, and the setters can
 * replace either value later.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class WatchID_AppID implements HttpParamModel {
    private String app_id;
    private int watch_userid;

    public WatchID_AppID(int watch_userid, String app_id) {
        this.watch_userid = watch_userid;
        this.app_id = app_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public int getWatch_userid() {
        return watch_userid;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setWatch_userid(int watch_userid) {
        this.watch_userid = watch_userid;
    }
}
