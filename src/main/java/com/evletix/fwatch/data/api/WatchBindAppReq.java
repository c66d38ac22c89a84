package com.evletix.fwatch.data.api;

/**
 * 绑定手表APP请求
 */
public class WatchBindAppReq extends WatchBaseReq {
    /**
     * All four values, including bindUserid, pass unchanged to WatchBaseReq.
     */
    public WatchBindAppReq(String mobile, Integer userid, String token, Integer bindUserid) {
        super(mobile, userid, token, bindUserid);
    }
}
