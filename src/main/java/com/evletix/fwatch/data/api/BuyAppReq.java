/*
 * Request to buy an app or fetch its URL. It sends app_id, a fee point id and a status with the
 * BaseReq fields. Unlike the other requests, this constructor takes the token as its last
 * argument.
 */
package com.evletix.fwatch.data.api;

/**
 * 购买适配应用 / 获取Url
 *
 */
public class BuyAppReq extends BaseReq {

    private String app_id;
    private int buy_feeid;
    private int status;

    public BuyAppReq(String mobile, int app_userid, String app_id,
                     int buy_feeid, int status, String token) {
        super(mobile, app_userid, token);
        this.app_id = app_id;
        this.buy_feeid = buy_feeid;
        this.status = status;

    }

    public String getApp_id() {
        return app_id;
    }

    public int getBuy_feeid() {
        return buy_feeid;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public void setBuy_feeid(int buy_feeid) {
        this.buy_feeid = buy_feeid;
    }

}
