/*
 * Request for a watch's app list: BaseReq carries mobile, app user id and token, and this adds
 * watch_userid, a primitive int so it is never null.
 */
package com.evletix.fwatch.data.api;

/**
 * 手表APP列表请求
 */
public class WatchLocalAppListReq extends BaseReq {
    private int watch_userid;

    public WatchLocalAppListReq(String mobile, int app_userid, int watch_userid, String token) {
        super(mobile, app_userid, token);
        this.watch_userid = watch_userid;
    }

    public int getWatch_userid() {
        return watch_userid;
    }

    public void setWatch_userid(int watch_userid) {
        this.watch_userid = watch_userid;
    }
}
