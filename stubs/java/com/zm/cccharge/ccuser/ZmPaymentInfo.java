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

    /** No channel is given to this bean (the app sets none). */
    public String getChannel() {
        return null;
    }

    /** The fee name shown on the bill: the pay tip. */
    public String getFeeName() {
        return payTip;
    }

    /** No user id is given to this bean (the app sets none). */
    public String getUid() {
        return null;
    }
}
