/*
 * Hosts a web page in a WebView with JavaScript turned on. A JsBridge, built with this activity
 * and the start URL, is exposed to the page under the name "JsBridge". Link taps load inside the
 * same WebView, back steps through the page history before leaving the screen, and the WebView is
 * destroyed in onDestroy. PayOrderListener handles the reply to an order request: on a positive
 * code it stores the order id in the payment info, starts payment and reports the result code back
 * to the page.
 */
package com.evletix.fwatch.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.zm.cccharge.ccuser.ZmPaymentInfo;
import com.evletix.fwatch.pay.JsBridge;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.SDKCallbackListener;
import com.evletix.sdk.new_alipay.AlipayNewCharge;
import com.evletix.sdk.wxin.WXinCharge;

/**
 * 书城H5页面：显示 extra "url" 的网页，标题为 extra "title"。
 * 页面通过 JsBridge 发起充值，下单结果由 PayOrderListener 处理后用所选方式支付，
 * 支付结果再回调页面的 js 函数。
 */
public class ZMBookActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");
		setTitleBar().setTitle(title == null ? "" : title);
		webView = (WebView) findViewById(R.id.help);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.addJavascriptInterface(new JsBridge(this, url), "JsBridge");
		// A missing or empty url leaves the page blank, though the bridge is still attached with
		// that value.
		if (!CommonUtils2.isNullOrEmpty(url)) {
			webView.loadUrl(url);
		}
	}

	@Override
	public void onBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBack();
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Destroyed and set to null before super.onDestroy. The pay callback checks webView
			// for null, so a result that arrives after this only shows a toast.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	/**
	 * 下单结果：成功后用 payMethod 指定的方式支付(1 支付宝, 2 微信)，
	 * 支付结果码(0 成功, -2 取消, 其他失败)传给页面的 callback 函数。
	 */
	public class PayOrderListener extends HttpListener<RechargeUtils.Pay> {

		/**
		 * The order id is written into this object on success before it is passed to the pay call.
		 */
		private ZmPaymentInfo paymentInfo;
		private int payMethod;
		private String callback;

		public PayOrderListener(ZmPaymentInfo paymentInfo, int payMethod, String callback) {
			this.paymentInfo = paymentInfo;
			this.payMethod = payMethod;
			this.callback = callback;
		}

		@Override
		public void onStart(AbstractRequest<RechargeUtils.Pay> request) {
			showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(RechargeUtils.Pay data, Response<RechargeUtils.Pay> response) {
			hideProgressDialog();
			// A code above 0 means the order was created. Any other code, or a null body, shows
			// the order failure toast and starts no payment.
			if (data != null && data.getCode() > 0) {
				paymentInfo.setOrderid(data.getOrderid());
				SDKCallbackListener<OrderInfo> payListener = new SDKCallbackListener<OrderInfo>() {
					@Override
					public void callback(int what, OrderInfo arg) {
						if (what == 0) {
							showToast(R.string.pay_success);
						} else if (what == -2) {
							showToast(R.string.pay_cancelled);
						} else {
							showToast(R.string.pay_fail);
						}
						if (webView != null && !CommonUtils2.isNullOrEmpty(callback)) {
							// The page callback runs by loading a javascript: URL. For example,
							// callback "onPay" with result -2 loads "javascript:onPay(-2)".
							webView.loadUrl("javascript:" + callback + "(" + what + ")");
						}
					}
				};
				// Every payMethod other than 2 goes to AlipayNewCharge, not only 1.
				if (payMethod == 2) {
					WXinCharge.getInstance().wxinpay(paymentInfo, data.getOrderid(), payListener);
				} else {
					AlipayNewCharge.getInst().alipay(paymentInfo, data.getOrderid(), payListener);
				}
			} else {
				showToast(R.string.get_order_fail);
			}
			super.onSuccess(data, response);
		}

		@Override
		public void onFailure(HttpException e, Response<RechargeUtils.Pay> response) {
			hideProgressDialog();
			showToast(R.string.get_order_fail);
			super.onFailure(e, response);
		}
	}
}
