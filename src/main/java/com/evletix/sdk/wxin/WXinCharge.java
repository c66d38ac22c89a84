/*
 * Singleton driving a WeChat payment whose result arrives asynchronously. wxinpay stores the
 * payment info, order id and listener, then sends a PayReq. The reply later reaches chargeHandler
 * on the main looper, which reads those stored fields. Only one payment can be pending, because a
 * second wxinpay call overwrites the first one's fields.
 */
package com.evletix.sdk.wxin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zm.cccharge.ccuser.ZmPaymentInfo;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.SDKCallbackListener;

/**
 * 微信支付: 把订单交给微信, 微信的结果经 WXPayEntryActivity 送到 getChargeHandler()
 * (what = errCode, obj = errStr), 再以 0 成功 / -2 取消 / -1 失败 回调支付监听
 */
public class WXinCharge {
	// 应用在微信开放平台登记的 appid
	private static final String WX_APPID = "wx0000000000000000";
	private static WXinCharge instance;

	private Context mContext;
	private IWXAPI api;
	private ZmPaymentInfo payInfo;
	private String orderId;
	private SDKCallbackListener<OrderInfo> payListener;

	/**
	 * Handled on the main looper, whatever thread sends the message.
	 */
	private final Handler chargeHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			SDKCallbackListener<OrderInfo> listener = payListener;
			// Clearing the listener first makes each payment report once; any later message finds
			// null and is ignored.
			payListener = null;
			if (listener == null) {
				return;
			}
			// payInfo is non-null here because payListener is only set together with it in
			// wxinpay. msg.obj carries the error text.
			OrderInfo info = new OrderInfo(orderId, payInfo.getAmount(), payInfo.getPayTip(), (String) msg.obj);
			// ERR_OK maps to 0, user cancel maps to -2, and any other code maps to -1.
			if (msg.what == BaseResp.ERR_OK) {
				listener.callback(0, info);
			} else if (msg.what == BaseResp.ERR_USER_CANCEL) {
				listener.callback(-2, info);
			} else {
				listener.callback(-1, info);
			}
		}
	};

	public static synchronized WXinCharge getInstance() {
		if (instance == null) {
			instance = new WXinCharge();
		}
		return instance;
	}

	/**
	 * 向微信登记本应用, 成功返回 true
	 */
	public boolean initSDK(Context context, SDKCallbackListener<String> callbackListener) {
		mContext = context;
		api = WXAPIFactory.createWXAPI(context, WX_APPID);
		return api.registerApp(WX_APPID);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public String getWxappid() {
		return WX_APPID;
	}

	public Handler getChargeHandler() {
		return chargeHandler;
	}

	/**
	 * 用微信支付订单 orderId; 请求发不出去时直接回调失败
	 */
	public void wxinpay(ZmPaymentInfo info, String orderId, SDKCallbackListener<OrderInfo> listener) {
		this.payInfo = info;
		this.orderId = orderId;
		this.payListener = listener;
		if (api == null) {
			// Creates the API on first use if initSDK was not called, using the context from
			// setContext.
			api = WXAPIFactory.createWXAPI(mContext, WX_APPID);
		}
		PayReq req = new PayReq();
		req.appId = WX_APPID;
		// The order id is passed as the prepayId.
		req.prepayId = orderId;
		req.packageValue = "Sign=WXPay";
		if (!api.sendReq(req)) {
			// A failed send is reported through the same handler as ERR_COMM, so the listener gets
			// -1 with this message.
			chargeHandler.obtainMessage(BaseResp.ERR_COMM, "微信支付请求发送失败").sendToTarget();
		}
	}
}
