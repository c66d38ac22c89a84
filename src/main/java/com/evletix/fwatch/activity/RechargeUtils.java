/*
 * Drives recharging: initSdk prepares the payment SDK and the WXinCharge helper, queryBalance
 * posts an encrypted balance query and shows the result, and recharge posts a JSON order request
 * whose reply PayOrderListener turns into an SDK payment. recharge stores the calling activity and
 * the Charge in static fields, and the listener reads both when the order reply arrives, so it
 * always works against whichever recharge call ran last. When the stored activity is a
 * RechargeDialogActivity, it is finished and the static reference cleared once the order request
 * fails, the order is rejected, or the payment callback handles a result in the main process.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.JsonRequest;
import com.litesuits.http.request.content.JsonBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.param.HttpParamModel;
import com.litesuits.http.response.Response;
import com.zm.cccharge.ccuser.ZmPaymentInfo;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.Charge;
import com.evletix.fwatch.data.api.GetBalanceReq;
import com.evletix.fwatch.data.api.GetBalanceRsp;
import com.evletix.fwatch.data.api.PayParam;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.sdk.SDKCallbackListener;
import com.evletix.sdk.EvletixSDK;
import com.evletix.sdk.wxin.WXinCharge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RechargeUtils {

	private static final String logTag = RechargeUtils.class.getSimpleName();
	/**
	 * Set by recharge and read by PayOrderListener for dialogs, toasts and resources; once a
	 * RechargeDialogActivity is finished it becomes null, and the listener then skips its UI work.
	 */
	static BaseActivity currentActivity;

	/**
	 * The Charge from the most recent recharge call; PayOrderListener builds the payment tip text
	 * from it rather than from the price it was constructed with.
	 */
	private static Charge pendingCharge;

	/**
	 * 初始化计费模块
	 * 
	 * @param context
	 */
	public static void initSdk(final Context context) {
		EvletixSDK sdk = EvletixSDK.defaultSDK();

		try {
			// The callback only logs: code 10000 logs the success string and any other code logs
			// the failure string; the outcome is not stored anywhere.
			sdk.initSDK(context,
					AppState.getSdkKey(), null, new SDKCallbackListener() {

						@Override
						public void callback(int what, Object arg) {
							if (what == 10000) {
								// 初始化计费SDK成功
								Log.i(logTag, context.getResources().getString(R.string.evletixSdk_success));
							} else {
								Log.i(logTag, context.getResources().getString(R.string.evletixSdk_fail));
							}
						}
					});

			// This sits in the same try as initSDK, so if initSDK throws, WXinCharge never
			// receives the context and the exception is only printed.
			WXinCharge.getInstance().setContext(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询余额
	 * 
	 * @param balanceView
	 */
	public static void queryBalance(final TextView balanceView) {
		String phoneNum = UserManager.getInstance().mobile;
		Integer uid = UserManager.getInstance().userId.intValue();

		AccountErrorListener<GetBalanceRsp> ajaxCallback = new AccountErrorListener<GetBalanceRsp>() {

			@Override
			public void onStart(AbstractRequest<GetBalanceRsp> request) {
				super.onStart(request);
			}

			@Override
			public void onEnd(Response<GetBalanceRsp> response) {
				super.onEnd(response);
			}

			@Override
			public void onSuccess(GetBalanceRsp data, Response<GetBalanceRsp> response) {
				// Only a positive result updates state; the balance is copied into sessionFlag
				// even when it is null, while the view is set only when both the balance and the
				// view are non-null.
				if (data != null && data.getResult().intValue() > 0) {
					UserManager.getInstance().sessionFlag = data.getBalance();

					// 显示余额
					if (data.getBalance() != null) {
						if (balanceView != null) {
							balanceView.setText(String.valueOf(data.getBalance()));
						}
					}
				}

				super.onSuccess(data, response);
			}

			@Override
			public void onFailure(HttpException e, Response<GetBalanceRsp> response) {
				super.onFailure(e, response);
			}
		};

		GetBalanceReq req = new GetBalanceReq(phoneNum, uid, UserManager.getInstance().token,
				UserManager.getInstance().password);

		// Posted with encryption headers and a session-key body; the reply is parsed into
		// GetBalanceRsp and delivered to ajaxCallback asynchronously.
		TypedJsonRequest<GetBalanceRsp> jsonReq = new TypedJsonRequest<GetBalanceRsp>(ServerConfig.getBalanceUrl,
				GetBalanceRsp.class);
		jsonReq.setMethod(HttpMethods.Post);
		jsonReq.setHeaders(AesUtil.buildEncryptHeaders());
		jsonReq.setHttpBody(new SessionKeyJsonBody(req));
		jsonReq.setHttpListener(ajaxCallback);
		LiteHttpHolder.getClient().executeAsync(jsonReq);
	}

	/**
	 * Builds and posts the order request for a Charge; with a null or non-positive price it only
	 * shows recharge_tip. The activity is stored before the price check so that the else branch
	 * can toast on it.
	 */
	public static void recharge(final BaseActivity baseActivity, final Charge data) {
		currentActivity = baseActivity;

		pendingCharge = data;

		Integer price = data.getPrice();
		if (price != null && price.intValue() > 0) {
			Integer userId = UserManager.getInstance().userId;
			// chargeId is just the price as text; for example, a price of 1000 gives "1000".
			String chargeId = String.valueOf(price);
			String recVal = "0";
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String chargeTime = simpleDateFormat.format(new Date(System.currentTimeMillis()));
			int ver = AppUtils.getVersionCode(baseActivity);
			int type = 0;
			String phoneNum = UserManager.getInstance().mobile;

			// ext joins userId, chargeId, chargeTime, recVal, version code and phone, each
			// followed by '|', so it ends with a separator, e.g. "7|1000|<time>|0|12|<phone>|". It
			// is Base64-encoded from bytes in the platform default charset.
			StringBuilder ext = new StringBuilder();
			ext.append(userId).append('|');
			ext.append(chargeId).append('|');
			ext.append(chargeTime).append('|');
			ext.append(recVal).append('|');
			ext.append(ver).append('|');
			ext.append(phoneNum).append('|');

			String ext2 = new String(Base64.encode(ext.toString().getBytes(), Base64.DEFAULT));

			PayParam payParam = new PayParam();
			payParam.prover = 10;
			payParam.imsi = TelephonyUtils.getImsi(baseActivity);
			payParam.iccid = TelephonyUtils.getIccid(baseActivity);
			payParam.imei = TelephonyUtils.getImei(baseActivity);
			payParam.apkver = ver;
			payParam.apkid = 0;
			payParam.partner = "fwatch";
			payParam.uid = UserManager.getInstance().userId;
			payParam.chargetype = type;
			payParam.chargeseq = 0;
			payParam.fee = price;
			payParam.ext = ext2;
			payParam.sdkindx = 0;
			payParam.appid = AppState.backupPort;
			payParam.refer = "";
			payParam.feename = baseActivity.getResources().getString(R.string.charge);

			JsonRequest<Pay> jsonRequest = new JsonRequest<Pay>("http://imorder.example:8989/imorder/OrderReq", Pay.class);
			jsonRequest.setMethod(HttpMethods.Post);
			jsonRequest.setHttpBody(new JsonBody(payParam));
			// The listener gets the raw price and converts it to a decimal amount for the payment
			// info.
			jsonRequest.setHttpListener(new PayOrderListener(price));
			LiteHttpHolder.getClient().executeAsync(jsonRequest);
		} else {
			currentActivity.showToast(R.string.recharge_tip);
		}
	}

	/**
	 * Order reply parsed from JSON; PayOrderListener treats code > 0 as an accepted order and
	 * passes orderid on to the payment SDK.
	 */
	public class Pay implements HttpParamModel {
		private int code;
		private String msg;
		private String orderid;
		private String notiurl;

		Pay() {
		}

		public int getCode() {
			return code;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}

		public String getOrderid() {
			return orderid;
		}
	}

	final static class PayOrderListener extends HttpListener<Pay> {
		private String amount;

		/**
		 * amount is the price divided by 100.0, as text; for example, 1000 gives "10.0" and 1050
		 * gives "10.5".
		 */
		public PayOrderListener(Integer price) {
			amount = String.valueOf(price / 100.0);
		}

		@Override
		public void onStart(AbstractRequest<Pay> request) {
			// The progress dialog shown here is hidden in onSuccess or onFailure, not in onEnd.
			if (currentActivity != null) {
				currentActivity.showProgressDialog();
			}
			super.onStart(request);
		}

		@Override
		public void onEnd(Response<Pay> response) {
			Log.i(logTag, response.toString());
			super.onEnd(response);
		}

		@Override
		public void onSuccess(final Pay data, Response<Pay> res) {
			Log.i(logTag, "data=" + data);
			Log.i(logTag, "response=" + res);
			if (currentActivity != null) {
				if (data != null && data.getCode() > 0) {
					Log.i(logTag, "orderid=" + data.getOrderid());

					String charge = currentActivity.getResources().getString(R.string.charge);
					String yuan = currentActivity.getResources().getString(R.string.yuan);
					String give = currentActivity.getResources().getString(R.string.give);
					// payTip uses integer division, so a price of 1050 shows 10. For type 1 it
					// adds the bonus (recharge - price) / 100; for example, recharge 1200 and
					// price 1000 add 2.
					String payTip = charge + (pendingCharge.getPrice() / 100) + yuan;
					if (pendingCharge.getType() != null && pendingCharge.getType().equals(Integer.valueOf(1))) {
						payTip += give + (pendingCharge.getRecharge() - pendingCharge.getPrice()) / 100 + yuan;
					}

					ZmPaymentInfo paymentinfo = new ZmPaymentInfo();
					paymentinfo.setAmount(amount);
					paymentinfo.setPayTip(payTip);

					paymentinfo.setOrderid(data.getOrderid());

					// The dialog is hidden before control passes to the SDK's payment flow.
					currentActivity.hideProgressDialog();
					try {
						EvletixSDK.defaultSDK().doPayment(currentActivity, paymentinfo, new SDKCallbackListener() {
							@Override
							public void callback(int what, Object args) {
								boolean firstPaySuccess = false;
								int msgId = R.string.pay_fail;
								// Acts only in the main process and while an activity is stored.
								// Code 0 maps to pay_success and clears firstLogin, -2 maps to
								// pay_cancelled, -1000 maps to pay_tip, and any other code keeps
								// pay_fail.
								if (FWApplication.getInstance().isMainProcess() && currentActivity != null) {
									if (what == 0) {
										msgId = R.string.pay_success;
										firstPaySuccess = true;

										// 充值成功，更新首充信息
										UserManager.getInstance().firstLogin = false;
									} else if (what == -2) {
										msgId = R.string.pay_cancelled;
									} else if (what == -1000) {
										msgId = R.string.pay_tip;
									}
									Toast.makeText(currentActivity, msgId, Toast.LENGTH_LONG).show();

									if (currentActivity != null) {
										currentActivity.hideProgressDialog();

										// Only a RechargeDialogActivity is finished and released
										// here; any other activity stays in the static field.
										if (currentActivity instanceof RechargeDialogActivity) {

											if (firstPaySuccess) {
												UserManager.getInstance().firstLogin = false;
											}
											currentActivity.finish();
											currentActivity = null;
										}
									}
								}
							}
						});
					} catch (Exception e) {
						// If doPayment throws, only a failure toast appears; the dialog is already
						// hidden and the activity is not finished.
						Toast.makeText(currentActivity, R.string.pay_fail, Toast.LENGTH_LONG).show();
					}
				} else {
					// A null reply or a non-positive code means no order: the user gets a toast,
					// the dialog is hidden, and a recharge dialog activity is closed.
					currentActivity.showToast(R.string.get_order_fail);
					if (currentActivity != null) {
						currentActivity.hideProgressDialog();

						if (currentActivity instanceof RechargeDialogActivity) {
							currentActivity.finish();
							currentActivity = null;
						}
					}
				}
			}
			super.onSuccess(data, res);
		}

		@Override
		public void onFailure(HttpException e, Response<Pay> response) {
			// A network or parse failure ends the flow the same way as a rejected order.
			if (currentActivity != null) {
				currentActivity.showToast(R.string.get_order_fail);
			}
			if (currentActivity != null) {
				currentActivity.hideProgressDialog();

				if (currentActivity instanceof RechargeDialogActivity) {
					currentActivity.finish();
					currentActivity = null;
				}
			}
			super.onFailure(e, response);
		}
	}
}
