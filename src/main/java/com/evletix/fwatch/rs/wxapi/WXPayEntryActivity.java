/*
 * Receives WeChat payment results through the IWXAPI created with the app id held by WXinCharge.
 * The API parses each launching intent and calls back onReq or onResp on this activity. onResp
 * passes a payment result to WXinCharge's charge handler as a Message and closes the screen.
 */
package com.evletix.fwatch.rs.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.talrinor.wepay.R;
import com.evletix.sdk.wxin.WXinCharge;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = WXPayEntryActivity.class.getSimpleName();

	private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_result);
		api = WXAPIFactory.createWXAPI(this, WXinCharge.getInstance().getWxappid());
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent means that later getIntent calls see this launch rather than the
		// first one.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode + ", type:" + resp.getType());

		// 5: pay response type
		if (resp.getType() == 5) {
			// The handler receives what = errCode and obj = errStr. Only type 5 finishes the
			// activity; any other response type leaves it open.
			Handler hanger = WXinCharge.getInstance().getChargeHandler();
			Message msg = new Message();
			msg.what = resp.errCode;
			msg.obj = resp.errStr;
			hanger.sendMessage(msg);
			finish();
		}
	}
}
