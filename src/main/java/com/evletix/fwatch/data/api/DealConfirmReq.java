/*
 * Request that answers one pending bind confirmation, identified by msg_id, for the watch in
 * WatchBaseReq. Because accept is a primitive, it can never be null.
 */
package com.evletix.fwatch.data.api;

/**
 * 处理绑定验证消息：accept 为 true 同意，false 拒绝。
 */
public class DealConfirmReq extends WatchBaseReq {
    private Integer msg_id;
    private boolean accept;

    public DealConfirmReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                          Integer msg_id, boolean accept) {
        super(mobile, app_userid, token, watch_userid);
        this.msg_id = msg_id;
        this.accept = accept;
    }
}
