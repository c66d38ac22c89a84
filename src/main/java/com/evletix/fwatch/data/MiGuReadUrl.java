/*
 * Plain bean holding an order link, a play link, and a numeric result code with its description
 * text. It implements HttpParamModel from the litesuits http library, and each field has one
 * getter and one setter.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class MiGuReadUrl implements HttpParamModel {
    private String orderUrl;
    private String playUrl;
    /**
     * A primitive int, so it reads 0 until setResultCode runs; nothing in this class gives meaning
     * to particular codes.
     */
    private int resultCode;
    private String resultDesc;

    public String getOrderUrl() {
        return orderUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setOrderUrl(String orderUrl) {
        this.orderUrl = orderUrl;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }
}
