/*
 * Purchase reply that extends AppMiGuInfo rather than BaseRsp. For that reason it declares its own
 * result and err_msg, along with the app URL, a near-deadline flag and a month deadline string.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppMiGuInfo;

public class BuyAppRsp extends AppMiGuInfo {

    private String app_url;
    /**
     * This is a primitive int, so a result that is never set reads as 0, unlike the nullable
     * Integer in BaseRsp.
     */
    private int result;
    private boolean near_deadline;
    private String month_deadline;
    private String err_msg;

    public String getApp_url() {
        return app_url;
    }

    public String getErr_msg() {
        return err_msg;
    }

    public String getMonth_deadline() {
        return month_deadline;
    }

    public int getResult() {
        return result;
    }

    public boolean isNear_deadline() {
        return near_deadline;
    }

    public void setApp_url(String app_url) {
        this.app_url = app_url;
    }

    public void setErr_msg(String err_msg) {
        this.err_msg = err_msg;
    }

    public void setMonth_deadline(String month_deadline) {
        this.month_deadline = month_deadline;
    }

    public void setNear_deadline(boolean near_deadline) {
        this.near_deadline = near_deadline;
    }

    public void setResult(int result) {
        this.result = result;
    }

}
