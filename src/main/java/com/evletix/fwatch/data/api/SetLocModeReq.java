/*
 * Sets a watch's location mode; as in GetLocModeReq, the constructor takes app_userid before
 * mobile.
 */
package com.evletix.fwatch.data.api;

/**
 * 设置手表定位模式
 */
public class SetLocModeReq extends WatchBaseReq {
    private Integer mod;

    public SetLocModeReq(Integer app_userid, String mobile, Integer watch_userid, String token, Integer mod) {
        super(mobile, app_userid, token, watch_userid);
        this.mod = mod;
    }
}
