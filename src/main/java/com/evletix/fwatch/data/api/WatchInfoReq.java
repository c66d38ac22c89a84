/*
 * Watch-info request that adds no fields to the WatchBaseReq credentials and watch id.
 */
package com.evletix.fwatch.data.api;

/**
 * 获取手表设备信息请求
 */
public class WatchInfoReq extends WatchBaseReq {
    public WatchInfoReq(String mobile, Integer app_userid, String token, Integer watch_userid) {
        super(mobile, app_userid, token, watch_userid);
    }
}
