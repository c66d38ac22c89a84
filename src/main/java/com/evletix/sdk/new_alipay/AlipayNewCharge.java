/*
 * Singleton that runs an Alipay payment. initSDK must first be given an Activity, because alipay
 * casts the stored context. The blocking PayTask.payV2 call runs on a new thread, and its result
 * map is posted back to the main looper, mapped to a result code and wrapped in an OrderInfo.
 */
package com.evletix.sdk.new_alipay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.zm.cccharge.ccuser.ZmPaymentInfo;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.SDKCallbackListener;

import java.util.Map;

/**
 * 支付宝支付: 在后台线程把订单交给支付宝, 结果在主线程以 0 成功 / -2 取消 / -1 失败 回调
 */
public class AlipayNewCharge {
	private static AlipayNewCharge inst;
	private Context mContext;

	public static synchronized AlipayNewCharge getInst() {
		if (inst == null) {
			inst = new AlipayNewCharge();
		}
		return inst;
	}

	public void initSDK(Context context) {
		mContext = context;
	}

	public void alipay(final ZmPaymentInfo info, final String orderId, final SDKCallbackListener<OrderInfo> listener) {
		final Activity activity = (Activity) mContext;
		// The order string is plain concatenation of id, amount and subject, with no encoding.
		final String orderString = "out_trade_no=" + orderId + "&total_amount=" + info.getAmount()
				+ "&subject=" + info.getPayTip();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// payV2 blocks until the user finishes, so it runs off the main thread.
				final Map<String, String> result = new PayTask(activity).payV2(orderString, true);
				handler.post(new Runnable() {
					@Override
					public void run() {
						String status = result.get("resultStatus");
						OrderInfo orderInfo = new OrderInfo(orderId, info.getAmount(), info.getPayTip(), result.get("memo"));
						// resultStatus 9000 maps to 0 and 6001 maps to -2; anything else,
						// including a missing status, maps to -1.
						if ("9000".equals(status)) {
							listener.callback(0, orderInfo);
						} else if ("6001".equals(status)) {
							listener.callback(-2, orderInfo);
						} else {
							listener.callback(-1, orderInfo);
						}
					}
				});
			}
		}).start();
	}
}
