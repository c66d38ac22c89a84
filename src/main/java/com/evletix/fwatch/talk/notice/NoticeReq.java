/*
 * Notice query that adds the newest local notice time, as an int, to the BaseReq credentials.
 */
package com.evletix.fwatch.talk.notice;

import com.evletix.fwatch.data.api.BaseReq;

/**
 * 公告查询请求，带上本地最新公告的时间
 *
 */
public class NoticeReq extends BaseReq {

    private int last_time;

    public NoticeReq(String mobile, Integer app_userid, String token, int last_time) {
        super(mobile, app_userid, token);
        this.last_time = last_time;
    }

}
