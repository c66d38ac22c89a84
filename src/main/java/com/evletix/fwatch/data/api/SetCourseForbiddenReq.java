/*
 * Sends a weekday forbidden-time schedule for a watch user, reusing the ForbiddenTime model from
 * GetCourseForbiddenRsp and its String form of disable.
 */
package com.evletix.fwatch.data.api;

public class SetCourseForbiddenReq extends WatchBaseReq {

    public SetCourseForbiddenReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                                 String disable, GetCourseForbiddenRsp.ForbiddenTime forbiddenTime) {
        super(mobile, app_userid, token, watch_userid);
        // Integer.valueOf throws NumberFormatException for a null or non-numeric disable, while a
        // value taken from GetCourseForbiddenRsp.getDisable, such as "0", is always numeric and
        // parses.
        setDisable(disable);
        setForbidden(forbiddenTime);
    }

    private Integer disable;
    private GetCourseForbiddenRsp.ForbiddenTime forbidden;

    public String getDisable() {
        return disable.toString();
    }

    public void setDisable(String disable) {
        this.disable = Integer.valueOf(disable);
    }

    public GetCourseForbiddenRsp.ForbiddenTime getForbidden() {
        return forbidden;
    }

    public void setForbidden(GetCourseForbiddenRsp.ForbiddenTime forbidden) {
        this.forbidden = forbidden;
    }
}
