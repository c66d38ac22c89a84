/*
 * Holds the seven values of an app statistics upload (mobile, app user id, app id, app name, os,
 * action and token) as a lite-http HttpParamModel, filled by the constructor and read or changed
 * through plain getters and setters.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class UploadReqAppstat implements HttpParamModel {
    private String mobile;
    private Integer app_userid;
    private String appid;
    private String app_name;
    private String os;
    private String action;
    private String token;

    /**
     * Stores each argument as given without checks, so any of them, including the Integer
     * app_userid, may be null.
     */
    public UploadReqAppstat(String mobile, Integer app_userid, String appid, String app_name, String os, String action, String token) {
        this.mobile = mobile;
        this.app_userid = app_userid;
        this.appid = appid;
        this.app_name = app_name;
        this.os = os;
        this.action = action;
        this.token = token;
    }

    public String getMobile() {
        return mobile;
    }

    /**
     * The accessors for app_userid are named getAppUserId and setAppUserId rather than after the
     * field.
     */
    public Integer getAppUserId() {
        return app_userid;
    }

    public String getAppid() {
        return appid;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getOs() {
        return os;
    }

    public String getAction() {
        return action;
    }

    public String getToken() {
        return token;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAppUserId(Integer userid) {
        this.app_userid = userid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
