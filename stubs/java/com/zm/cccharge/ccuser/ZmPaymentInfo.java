// Stands in for com.zm.cccharge.ccuser.ZmPaymentInfo (vendor carrier-billing jar, not public): the
// bean that describes one payment. Only the members the app calls.
package com.zm.cccharge.ccuser;

public class ZmPaymentInfo {
    private String appid;
    private String amount;
    private String payTip;
    private String orderid;
    private String expand;
    private String feeid;
    private String channel;
    private String feeName;
    private String uid;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getPayTip() {
        return payTip;
    }

    public void setPayTip(String payTip) {
        this.payTip = payTip;
    }

    public String getOrderid() {
        return orderid;
    }

    public void setOrderid(String orderid) {
        this.orderid = orderid;
    }

    public String getExpand() {
        return expand;
    }

    public void setExpand(String expand) {
        this.expand = expand;
    }

    public String getFeeid() {
        return feeid;
    }

    public void setFeeid(String feeid) {
        this.feeid = feeid;
    }

    public String getChannel() {
        return channel;
    }

    /** The fee name shown on the bill; the pay tip when none was given. */
    public String getFeeName() {
        return feeName != null ? feeName : payTip;
    }

    public String getUid() {
        return uid;
    }
}
