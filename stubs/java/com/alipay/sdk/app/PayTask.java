// Stands in for the Alipay SDK's com.alipay.sdk.app.PayTask (Alipay payment cannot be had here).
// It never pays: every order is answered as not paid (resultStatus 4000, memo "未安装支付宝，未付款").
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Pays the order in orderInfo; returns resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "未安装支付宝，未付款");
        return result;
    }
}
