/*
 * Request that adds an app_id to the BaseReq credentials to fetch that app's fee points.
 */
package com.evletix.fwatch.data.api;

/**
 * 获取包月应用的计费点
 */
public class FeePointReq extends BaseReq {
    private String app_id;

    public FeePointReq(String mobile, int app_userid, String token, String app_id) {
        super(mobile, app_userid, token);
        this.app_id = app_id;
    }
}
