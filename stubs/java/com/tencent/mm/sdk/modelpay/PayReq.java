// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayReq (WeChat payment cannot be had
// here): a request to pay a prepaid order.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
    public String appId;
    public String prepayId;
    public String packageValue;

    @Override
    public int getType() {
        return 5;
    }
}
