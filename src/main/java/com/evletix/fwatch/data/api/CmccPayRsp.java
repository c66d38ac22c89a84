/*
 * Response whose single field is read through getPay_url.
 */
package com.evletix.fwatch.data.api;

/**
 * 充值下单结果，pay_url 为支付页面地址。
 */
public class CmccPayRsp extends BaseRsp {
    private String pay_url;

    public String getPay_url() {
        return pay_url;
    }
}
