package com.evletix.fwatch.data.api;

/**
 * 绑定手表APP请求
 */
public class WatchBindAppReq extends WatchBaseReq {
    /**
     * All four values pass unchanged to WatchBaseReq, watchUserId as its watch_userid.
     */
    public WatchBindAppReq(String mobile, Integer userid, String token, Integer watchUserId) {
        super(mobile, userid, token, watchUserId);
    }
}
