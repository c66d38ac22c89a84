// Stands in for the WeChat SDK's com.tencent.mm.sdk.modelpay.PayResp (WeChat payment cannot be had
// here): WeChat's answer to a PayReq; type 5.
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {
    @Override
    public int getType() {
        return 5;
    }
}
