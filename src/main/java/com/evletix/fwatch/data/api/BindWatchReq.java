/*
 * Watch-binding request that extends WatchBaseReq with the watch's phone number, a verification
 * code, the binder's nickname, the message for an existing manager and the relation. The
 * constructor hands the account and watch ids to WatchBaseReq and stores the other five values as
 * given.
 */
package com.evletix.fwatch.data.api;

/**
 * 绑定手表请求。已有管理者时 verify_msg 是给管理者的验证信息。
 */
public class BindWatchReq extends WatchBaseReq {
    private String watch_mobile;
    private Integer verify_code;
    private String nickname;
    private String verify_msg;
    private String relation;

    public BindWatchReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                        String watch_mobile, Integer verify_code, String nickname, String verify_msg,
                        String relation) {
        super(mobile, app_userid, token, watch_userid);
        this.watch_mobile = watch_mobile;
        this.verify_code = verify_code;
        this.nickname = nickname;
        this.verify_msg = verify_msg;
        this.relation = relation;
    }
}
