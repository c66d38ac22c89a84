package com.evletix.fwatch.data.api;

/**
 * 应用统计上报
 */
public class ReportAppStatReq extends BaseReq {
    private String app_id;
    private String act;
    private int elapse;

    public ReportAppStatReq(String mobile, int app_userid, String token, String app_id, String act, int elapse) {
        super(mobile, app_userid, token);
        this.app_id = app_id;
        this.act = act;
        this.elapse = elapse;
    }
}
