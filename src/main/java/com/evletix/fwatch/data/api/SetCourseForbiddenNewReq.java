/*
 * Saves the forbidden periods of one watch by sending the full list of ForbiddenTimeNew entries.
 * This is the same element type that GetCourseForbiddenNewRsp uses.
 */
package com.evletix.fwatch.data.api;

import java.util.ArrayList;

/**
 * 保存全部禁用时段
 */
public class SetCourseForbiddenNewReq extends WatchBaseReq {
    private ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew> forbidden;

    public SetCourseForbiddenNewReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                                    ArrayList<GetCourseForbiddenNewRsp.ForbiddenTimeNew> forbidden) {
        super(mobile, app_userid, token, watch_userid);
        this.forbidden = forbidden;
    }
}
