/*
 * Its constructor takes app_userid before mobile, the reverse of WatchBaseReq's order.
 */
package com.evletix.fwatch.data.api;

/**
 * 查询手表定位模式
 */
public class GetLocModeReq extends WatchBaseReq {
    public GetLocModeReq(Integer app_userid, String mobile, Integer watch_userid, String token) {
        super(mobile, app_userid, token, watch_userid);
    }
}
