/*
 * Top-up order request that adds the account password and the chosen recharge item id to BaseReq's
 * credentials, storing both as given.
 */
package com.evletix.fwatch.data.api;

/**
 * 移动话费充值下单
 */
public class CmccPayReq extends BaseReq {
    private String app_password;
    private Integer recharge_id;

    public CmccPayReq(String mobile, Integer app_userid, String token, String app_password, Integer recharge_id) {
        super(mobile, app_userid, token);
        this.app_password = app_password;
        this.recharge_id = recharge_id;
    }
}
