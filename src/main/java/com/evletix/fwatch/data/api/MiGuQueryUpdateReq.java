/*
 * Request that adds an app_id and a resource path to the BaseReq credentials, storing both exactly
 * as passed.
 */
package com.evletix.fwatch.data.api;

/**
 * 咪咕资源上传查询与上传完成通知
 */
public class MiGuQueryUpdateReq extends BaseReq {
    private String app_id;
    private String respath;

    public MiGuQueryUpdateReq(String mobile, int app_userid, String token, String app_id, String respath) {
        super(mobile, app_userid, token);
        this.app_id = app_id;
        this.respath = respath;
    }
}
