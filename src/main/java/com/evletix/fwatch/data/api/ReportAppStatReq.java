/*
 * Statistics report that adds the app id, app name and an act code to BaseReq's credentials.
 */
package com.evletix.fwatch.data.api;

/**
 * 应用统计上报：下载完成的应用 id、名称和下载类型(0 下载, 2 更新)
 */
public class ReportAppStatReq extends BaseReq {
    private String app_id;
    private String app_name;
    /**
     * The constructor accepts any int for act and does not check it.
     */
    private int act;

    public ReportAppStatReq(String mobile, int app_userid, String token, String app_id, String app_name, int act) {
        super(mobile, app_userid, token);
        this.app_id = app_id;
        this.app_name = app_name;
        this.act = act;
    }
}
