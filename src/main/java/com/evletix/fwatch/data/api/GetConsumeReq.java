/*
 * Consumption-record query that adds the account password and a time range to BaseReq's
 * credentials. The start and end strings are stored as given; the constructor does not check their
 * format.
 */
package com.evletix.fwatch.data.api;

/**
 * 查询时间段内的消费记录，时间为 "yyyy-MM-dd HH:mm:ss"。
 */
public class GetConsumeReq extends BaseReq {
    private String app_password;
    private String start_time;
    private String end_time;

    public GetConsumeReq(String mobile, Integer app_userid, String token, String app_password,
                         String start_time, String end_time) {
        super(mobile, app_userid, token);
        this.app_password = app_password;
        this.start_time = start_time;
        this.end_time = end_time;
    }
}
