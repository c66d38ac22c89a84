/*
 * Balance query that sends the account password alongside the mobile, user id and token from
 * BaseReq.
 */
package com.evletix.fwatch.data.api;

/**
 * 查询学习币余额
 */
public class GetBalanceReq extends BaseReq {
    private String app_password;

    public GetBalanceReq(String mobile, Integer app_userid, String token, String app_password) {
        super(mobile, app_userid, token);
        this.app_password = app_password;
    }
}
