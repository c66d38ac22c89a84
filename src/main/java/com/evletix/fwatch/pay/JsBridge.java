/*
 * Exposes doAction to page JavaScript: it parses a JSON string naming a pay action, reads order
 * fields from a nested JSON string, fills a payment-info object and a PayParam with device, app
 * and user identifiers, and posts the order to the server asynchronously. The reply goes to the
 * hosting ZMBookActivity's PayOrderListener together with the payment info, pay method and
 * callback. The constructor writes callbackUrl to a static field, so the most recently constructed
 * bridge's value is the one all code sees. Unknown actions and any exception while building the
 * request are only logged.
 */
package com.evletix.fwatch.pay;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.litesuits.http.request.JsonRequest;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethods;
import com.zm.cccharge.ccuser.ZmPaymentInfo;
import com.evletix.fwatch.activity.RechargeUtils;
import com.evletix.fwatch.activity.ZMBookActivity;
import com.evletix.fwatch.data.api.PayParam;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.sdk.EvletixSDK;

import org.json.JSONObject;

/**
 * 描述：JsBridge.java的实现用于H5通过JS调用手机充值.
 * <p>
 */
public class JsBridge {

	/**
	 * 定义调试日志字符串.
	 */
	private static final String TAG = JsBridge.class.getSimpleName();

	/**
	 * 支付回调地址.
	 */
	public static String callbackUrl = null;

	/**
	 * 上下文.
	 */
	private Context context;

	/**
	 * 构造函数用于创建JsBridge对象.
	 *
	 * @param context     上下文
	 * @param callbackUrl 支付回调地址
	 */
	public JsBridge(Context context, String callbackUrl) {

		this.context = context;
		JsBridge.callbackUrl = callbackUrl;
	}

	/**
	 * 描述：doAction函数.
	 *
	 * @param data the data
	 */
	@JavascriptInterface
	public void doAction(String data) {
		// 调用支付方法
		Log.e(TAG, "doAction..." + data);
		try {

			JSONObject json = new JSONObject(data);
			// A missing "a" gives an empty action, which falls through to the unknown-action
			// branch.
			String action = json.has("a") ? json.getString("a") : "";

			if ("wapWxPay".equals(action) || "wapAliPay".equals(action)) {

				PayInfo param = new PayInfo();
				// "wapWxPay" maps to 2; the only other action reaching here, "wapAliPay", maps to
				// 1.
				param.payMethod = "wapWxPay".equals(json.getString("a")) ? 2 : 1;
				param.callback = json.has("callback") ? json
						.getString("callback") : "";
				// orderinfo is itself a JSON string and is parsed a second time; without it
				// payName, fee, feeId and expand stay null.
				if (json.has("orderinfo")) {
					String orderinfo = json.getString("orderinfo");
					json = new JSONObject(orderinfo);

					param.payName = json.has("payName") ? json
							.getString("payName") : "";
					param.fee = json.has("fee") ? json.getString("fee") : "";
					param.feeId = json.has("feeid") ? json.getString("feeid")
							: "";
					param.expand = json.has("expand") ? json
							.getString("expand") : "";
				}
				RechargeUtils.initSdk(context);

				ZmPaymentInfo paymentInfo = new ZmPaymentInfo();
				paymentInfo.setAmount(param.fee);
				paymentInfo.setPayTip(param.payName);
				paymentInfo.setAppid(Integer.toString(AppState.backupPort));
				paymentInfo.setExpand(param.expand);
				paymentInfo.setFeeid(param.feeId);
				// The context must be a ZMBookActivity; any other context throws
				// ClassCastException, which the catch below logs.
				ZMBookActivity que = (ZMBookActivity) context;
				int payMethod = param.payMethod;
				String callback = param.callback;
				EvletixSDK.defaultSDK();
				String amount = paymentInfo.getAmount();
				int versionCode = AppUtils.getVersionCode(que);
				// 扩展信息以Base64编码上传
				String ext = new String(Base64.encode(paymentInfo.getExpand().getBytes(), Base64.DEFAULT));

				PayParam payParam = new PayParam();
				payParam.prover = 10;
				payParam.imsi = TelephonyUtils.getImsi(que);
				payParam.iccid = TelephonyUtils.getIccid(que);
				payParam.imei = TelephonyUtils.getImei(que);
				payParam.apkver = versionCode;
				payParam.apkid = AppState.backupPort;
				payParam.partner = "fwatch";
				payParam.uid = UserManager.getInstance().userId;
				payParam.chargetype = 0;
				payParam.chargeseq = 0;
				// fee must be an integer string: "100" gives 100, while "1.00" or a null amount
				// throws, so no order is sent.
				payParam.fee = Integer.parseInt(amount);
				payParam.ext = ext;
				payParam.sdkindx = 0;
				payParam.appid = AppState.backupPort;
				payParam.refer = "";
				payParam.feename = paymentInfo.getFeeName();

				// 向服务器请求下单
				JsonRequest request = (JsonRequest) new JsonRequest<>("http://orders.example:8989/imorder/OrderReq",
						RechargeUtils.Pay.class).setMethod(HttpMethods.Post).setHttpBody(new JsonBody(payParam))
						.setHttpListener(que.new PayOrderListener(paymentInfo, payMethod, callback));
				// Returns at once; the order result arrives later through the PayOrderListener set
				// above.
				LiteHttpHolder.getClient().executeAsync(request);

			} else {
				Log.e(TAG, "未知的action");
			}

		} catch (Exception ex) {
			Log.e(TAG, "解析错误 doAction parseJson Exception:" + ex.getMessage());
		}
	}

}
