/*
 * Request that adds the friend's mobile, user id and nickname to the watch-targeted fields of
 * WatchBaseReq. The constructor passes its first four arguments to WatchBaseReq and stores the
 * rest unchanged.
 */
package com.evletix.fwatch.data.api;

/**
 * 快速绑定：把一个好友账号（bind_userid）绑到手表上。
 */
public class BindWatchQuickReq extends WatchBaseReq {
    private String bind_mobile;
    private Integer bind_userid;
    private String bind_nickname;

    public BindWatchQuickReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                             String bind_mobile, Integer bind_userid, String bind_nickname) {
        super(mobile, app_userid, token, watch_userid);
        this.bind_mobile = bind_mobile;
        this.bind_userid = bind_userid;
        this.bind_nickname = bind_nickname;
    }
}
