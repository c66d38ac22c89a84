/*
 * Subclasses pass the four shared values through this constructor and then add their own fields.
 */
package com.evletix.fwatch.data.api;

/**
 * 针对某只手表的请求基类：在 BaseReq 之上带手表的 watch_userid。
 */
public class WatchBaseReq extends BaseReq {
    private Integer watch_userid;

    public WatchBaseReq(String mobile, Integer app_userid, String token, Integer watch_userid) {
        super(mobile, app_userid, token);
        this.watch_userid = watch_userid;
    }
}
