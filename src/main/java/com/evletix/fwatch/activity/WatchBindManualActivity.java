/*
 * First step of binding a watch by hand: the user types the watch's numeric id and a verify code,
 * and a click asks the server for the watch's bind list. The click path ignores repeat taps,
 * checks that both fields parse as integers, then calls ApiRequests.sendWatchBindAppListRequest
 * with the current user's mobile and id. A non-empty list leads to WatchRelationActivity with the
 * list attached. An empty or missing list leads to WatchBindInputNumberActivity, where the watch's
 * phone number is entered. On both paths the id and code travel as extras and this screen
 * finishes.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.WatchBindAppListRsp;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;

import java.util.ArrayList;

/***
 * 手动输入手表号和验证码
 *
 */
public class WatchBindManualActivity extends BaseActivity implements View.OnClickListener {
	static final String TAG = WatchBindManualActivity.class.getSimpleName();
	private EditText watchUserIdInput;
	private EditText verifyCodeInput;
	private Button bindButton;
	Integer watchUserId;
	Integer verifyCode;
	TypedJsonRequest<WatchBindAppListRsp> bindRequest;
	/**
	 * Set in onCreate and cleared in onDestroy, so it refers to the live screen or is null when
	 * none exists.
	 */
	public static WatchBindManualActivity instance = null;

	ArrayList<WatchBindAppListRsp.WatchAppInfo> bindList = null;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_manual;
	}
	/**
	 * 网络频繁请求判断。请求时间小于1000毫秒的不响应事件
	 */
	private long lastClickTime;
	private final int clickInterval = 1000;

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.btn_bind:
				long curTime = System.currentTimeMillis();

				// A click is dropped only if it comes after the last accepted click by less than
				// 1000 ms. For example, an accepted click at t followed by one at t+400 is ignored
				// and lastClickTime stays t, while one at t+1200 passes. The first click passes
				// because lastClickTime starts at 0, and a difference of 0 or below also passes.
				boolean islogic = 0 < (curTime - lastClickTime)
						&& (curTime - lastClickTime) < clickInterval;
				if (!islogic) {
					lastClickTime = curTime;
				} else {
					return;
				}
				String watchUserIdStr = watchUserIdInput.getText().toString();
				if(CommonUtils2.isNullOrEmpty(watchUserIdStr)){
					watchUserIdInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.watch_num_null) + "</font>"));
					return;
				}
				String verifyCodeStr = verifyCodeInput.getText().toString();
				if(CommonUtils2.isNullOrEmpty(verifyCodeStr)){

					verifyCodeInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.verify_null) + "</font>"));
					return;
				}
				try {
					// Integer.valueOf rejects non-digits and values beyond the int range; for
					// example, "3000000000" throws and shows the same message as an empty field.
					watchUserId = Integer.valueOf(watchUserIdStr);
				} catch (NumberFormatException e) {
					watchUserIdInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.watch_num_null) + "</font>"));
					return;
				}
				try {
					verifyCode = Integer.valueOf(verifyCodeStr);
				} catch (NumberFormatException e) {
					verifyCodeInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.verify_null) + "</font>"));
					return;
				}

				Logger.logInfo(TAG,"loadData()");
				if (watchUserId != null) {
					String mobile = UserManager.getInstance().mobile;
					Integer userId = UserManager.getInstance().userId;
					// While bindRequest is non-null the click skips the call, and onEnd resets it
					// to null so a later click can call again. verifyCode is not part of this
					// call; it is only passed on to the next screen.
					if (bindRequest == null)
						bindRequest = ApiRequests.sendWatchBindAppListRequest(mobile,userId,watchUserId,new AccountErrorListener() {
							public void onStart(AbstractRequest request) {
								Logger.logInfo(TAG,"start");
								super.onStart(request);
							}

							public void onEnd(Response response) {
								super.onEnd(response);
								Logger.logInfo(TAG,"end");
								bindRequest = null;
							}

							public void onSuccess(Object data, Response response) {
								WatchBindAppListRsp dataRsp = (WatchBindAppListRsp) data;
								Logger.logInfo(TAG,"onSuccess");
								if (dataRsp == null  ) {
									showToast(getResources().getString(R.string.get_data_fail));
								}else if( dataRsp.getResult() <=0){
									// A result of 0 or below shows the server's message with an
									// "err:" prefix and stays on this screen.
									showToast("err:"+dataRsp.getErrMsg());

								}else {
									// A null list is treated like an empty one: both lead to the
									// phone-number screen instead of the relation screen.
									if (dataRsp.getBindList() != null && dataRsp.getBindList().size() > 0) {
										bindList = dataRsp.getBindList();
										Intent intent = new Intent(WatchBindManualActivity.this, WatchRelationActivity.class);
										intent.putExtra("watch_userid", watchUserId);
										intent.putExtra("verify_code", verifyCode);
										intent.putExtra("bindlist", dataRsp.getBindList());
										startActivity(intent);
										finish();
									}else{
										Intent intent = new Intent(WatchBindManualActivity.this, WatchBindInputNumberActivity.class);
										intent.putExtra("watch_userid", watchUserId);
										intent.putExtra("verify_code", verifyCode);
										startActivity(intent);
										finish();
									}

								}
								// The base listener's onSuccess runs after the branch above, so on
								// success finish() has already been called by then.
								super.onSuccess(dataRsp, response);
							}

							public void onFailure(HttpException error, Response response) {

								showToast(getResources().getString(R.string.get_data_netfail));
								Logger.logInfo(TAG,"fail");
								super.onFailure(error, response);
							}

						});

				}
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setTitleBar(R.string.bind_watch);
		bindButton = (Button)findViewById(R.id.btn_bind);
		watchUserIdInput = (EditText)findViewById(R.id.et_watch_userid);
		verifyCodeInput = (EditText)findViewById(R.id.et_verify_code);
		// The watch id and verify code rows are made visible here rather than relying on the
		// layout's own setting.
		findViewById(R.id.ll_watchid).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_verifyCode).setVisibility(View.VISIBLE);
		bindButton.setOnClickListener(this);

	}
	@Override
	protected void onDestroy(){
		// The instance is cleared only if it still points at this activity, so a newer screen that
		// has already replaced it keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}


}
