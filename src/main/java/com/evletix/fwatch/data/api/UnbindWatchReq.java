/*
 * Unbind request that carries nothing beyond WatchBaseReq's account credentials and watch id.
 */
package com.evletix.fwatch.data.api;

/**
 * 解除绑定手表请求
 */
public class UnbindWatchReq extends WatchBaseReq {
    public UnbindWatchReq(String mobile, Integer app_userid, String token, Integer watch_userid) {
        super(mobile, app_userid, token, watch_userid);
    }
}
