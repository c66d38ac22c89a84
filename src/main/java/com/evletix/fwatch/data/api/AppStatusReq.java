/*
 * Request adding one app_id to the mobile, user id and token that BaseReq carries.
 */
package com.evletix.fwatch.data.api;

/**
 * 查询应用在各手表上的同步状态
 */
public class AppStatusReq extends BaseReq {
    private String app_id;

    public AppStatusReq(String mobile, int app_userid, String app_id, String token) {
        super(mobile, app_userid, token);
        this.app_id = app_id;
    }
}
