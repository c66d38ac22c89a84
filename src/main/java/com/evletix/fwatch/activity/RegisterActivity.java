/*
 * Registration screen: the user requests an SMS verification code, fills in phone, code, nickname
 * and password, and submits a register request. Requesting a code disables its button while a
 * Handler counts down once per second, and a failed code request stops the countdown early.
 * Registration checks the fields in a fixed order, hashes the password with MD5 and posts a
 * local-key body. On a positive result it saves the login into UserManager, opens MainActivity and
 * calls ActivityStack.finishAllActivities. onDestroy cancels both pending requests and removes
 * queued countdown messages.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.LoginRsp;
import com.evletix.fwatch.data.api.RegisterReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.LocalKeyJsonBody;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.BaseRspListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.Md5Util;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String logTag = RegisterActivity.class.getName();

	private EditText phoneEdit;
	private EditText codeEdit;
	private EditText nicknameEdit;
	private EditText passwordEdit;
	private EditText passwordConfirmEdit;
	Button getCodeButton;
	private Button registerButton;
	/**
	 * Kept so that a repeated submit and onDestroy can cancel the request that is in flight.
	 */
	private StringRequest registerRequest;
	private StringRequest codeRequest;

	/**
	 * Seconds left before the code button is re-enabled; set to 60 in the code request's onStart
	 * and decremented by CountdownHandler.
	 */
	int countdown;
	CountdownHandler countdownHandler = new CountdownHandler(this);

	/**
	 * Holds the activity weakly so queued delayed messages do not keep a destroyed activity
	 * reachable; a message that arrives after the activity is collected does nothing.
	 */
	static final class CountdownHandler extends Handler {
		WeakReference<RegisterActivity> activityRef;

		CountdownHandler(RegisterActivity activity) {
			this.activityRef = new WeakReference<RegisterActivity>(activity);
		}

		public final void handleMessage(Message msg) {
			RegisterActivity activity = activityRef.get();
			switch (msg.what) {
			case 0:
				if (activity != null) {
					String gac = activity.getResources().getString(R.string.get_verify_code_again);
					activity.getCodeButton.setText(gac + "(" + activity.countdown + ")");
					// Each tick shows the current count, then schedules the next tick one second
					// later and decrements. From 60 it shows 60 down to 0; at 0 it restores the
					// plain label and enables the button.
					if (activity.countdown > 0) {
						activity.countdownHandler.sendEmptyMessageDelayed(0, 1000);
						activity.countdown--;
					} else {
						activity.getCodeButton.setText(R.string.get_verify_code_again);
						activity.getCodeButton.setEnabled(true);
					}
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_get_verify_code:
			try {
				String phoneNum = phoneEdit.getText().toString();
				// An invalid number is set to null so the request below is skipped once the toast
				// is shown.
				if (TextUtils.isEmpty(phoneNum) || !TelephonyUtils.isValidPhoneNumber(phoneNum)) {
					showToast(R.string.phone_tip);
					phoneNum = null;
				}

				if (!TextUtils.isEmpty(phoneNum)) {
					codeRequest = ApiRequests.sendBaseRequest(phoneNum, new BaseRspListener(BaseRsp.class, false) {

						@Override
						public void onParsed(BaseRsp data) {
							boolean getCodeSuccess = false;
							Integer result = null;
							String errMsg = null;
							// Success only shows a toast and leaves the countdown running. Any
							// other result shows the failure and stops the countdown so the user
							// can retry at once.
							if (data != null && data.getResult().intValue() > 0) {
								getCodeSuccess = true;
								showToast(R.string.get_code_success);
							} else {
								if (data != null) {
									result = data.getResult();
									errMsg = data.getErrMsg();
								}

								// In wifi-only mode the raw result code and message are shown;
								// otherwise the server message is shown only when it is non-empty.
								if (AppState.isWifiOnly()) {
									showToast(getResources().getString(R.string.get_code_fail) + "[result=" + result + ", msg=" + errMsg + "]");
								} else {
									if (!CommonUtils2.isNullOrEmpty(errMsg)) {
										showToast(getResources().getString(R.string.get_code_fail) + "[" + errMsg + "]");
									} else {
										showToast(R.string.get_code_fail);
									}
								}
							}

							if (!getCodeSuccess) {
								countdownHandler.removeMessages(0);
								getCodeButton.setText(R.string.get_verify_code_again);
								getCodeButton.setEnabled(true);
							}

							super.onParsed(data);
						}

						@Override
						public void onStart(AbstractRequest<String> request) {
							// Starts the countdown ticks and disables the button as the request
							// begins; countdown is reset to 60 here for every new request.
							countdownHandler.sendEmptyMessage(0);
							getCodeButton.setEnabled(false);
							countdown = 60;
							super.onStart(request);
						}

						@Override
						public void onFailure(HttpException e, Response<String> res) {
							showToast(R.string.get_code_fail);

							countdownHandler.removeMessages(0);
							getCodeButton.setText(R.string.get_verify_code_again);
							getCodeButton.setEnabled(true);
							super.onFailure(e, res);
						}

					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_register:
			// Fields are checked in this order: phone, code, nickname, password, confirmation. The
			// first failing field gets a red error, and the click ends without sending a request.
			String number = phoneEdit.getText().toString();
			if (!TelephonyUtils.isValidPhoneNumber(number)) {
				String str = getResources().getString(R.string.phone_tip);
				phoneEdit.setError(Html.fromHtml("<font color='red'>" + str + "</font>"));
				return;
			}

			String verifyCode = codeEdit.getText().toString();
			if (TextUtils.isEmpty(verifyCode)) {
				String str = getResources().getString(R.string.code_tip);
				codeEdit.setError(Html.fromHtml("<font color='red'>" + str + "</font>"));
				return;
			}

			String nickname = nicknameEdit.getText().toString();
			if (TextUtils.isEmpty(nickname)) {
				String str = getResources().getString(R.string.nickname_null_tip);
				nicknameEdit.setError(Html.fromHtml("<font color='red'>" + str + "</font>"));
				return;
			} else {
				// These literals are the two-character sequences backslash-n, backslash-r and
				// backslash-t, and those are what get removed.
				nickname = nickname.replace("\\n", "").replace("\\r", "").replace("\\t", "");
			}

			final String password = passwordEdit.getText().toString();
			if (TextUtils.isEmpty(password)) {
				String str = getResources().getString(R.string.psd_tip);
				passwordEdit.setError(Html.fromHtml("<font color='red'>" + str + "</font>"));
				return;
			} else if (!Pattern.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,16}$", password)) {
				String str = getResources().getString(R.string.character_tip);
				passwordEdit.setError(Html.fromHtml("<font color='red'>" + str + "</font>"));
				return;
			}

			String password2 = passwordConfirmEdit.getText().toString();
			if (!password.equals(password2)) {
				String str = getResources().getString(R.string.password_err);
				passwordConfirmEdit.setError(Html.fromHtml("<font color='red'>" + str + "</font>"));
				return;
			}

			Logger.logInfo(logTag, "register(): number=" + number + ", verifyCode=" + verifyCode);
			try {
				// A repeated submit cancels the previous request before posting a new one.
				if (registerRequest != null) {
					registerRequest.cancel();
				}

				String psd = Md5Util.md5(password);
				// A non-numeric code makes parseInt throw; the catch then shows register_fail, and
				// no request is sent.
				int code = Integer.parseInt(verifyCode);

				// The MD5 hash, not the plain password, is sent and later stored in UserManager.
				RegisterListener registerListener = new RegisterListener(nickname, number, psd, LoginRsp.class);

				StringRequest request = new StringRequest(ServerConfig.registerUrl);
				request.setMethod(HttpMethods.Post);
				// The body is wrapped in LocalKeyJsonBody, paired with the key headers from
				// AesUtil.
				request.setHeaders(AesUtil.buildKeyHeaders());
				request.setHttpBody(new LocalKeyJsonBody(new RegisterReq(number, psd, nickname, code)));
				request.setHttpListener(registerListener);
				LiteHttpHolder.getClient().executeAsync(request);

				registerRequest = request;
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.register_fail);
			}

			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleBar(R.string.register);

		phoneEdit = (EditText) findViewById(R.id.et_number);
		codeEdit = (EditText) findViewById(R.id.et_verify_code);
		getCodeButton = (Button) findViewById(R.id.btn_get_verify_code);
		nicknameEdit = (EditText) findViewById(R.id.et_nickname);
		nicknameEdit.addTextChangedListener(new LengthLimitWatcher(nicknameEdit, new InputFilterWatcher(nicknameEdit, null, 0xff),
				getResources().getInteger(R.integer.nick_name_limit)));
		passwordEdit = (EditText) findViewById(R.id.et_password);
		passwordEdit.addTextChangedListener(new InputFilterWatcher(passwordEdit, null, 0x07));
		passwordConfirmEdit = (EditText) findViewById(R.id.et_password2);
		passwordConfirmEdit.addTextChangedListener(new InputFilterWatcher(passwordConfirmEdit, null, 0x07));
		registerButton = (Button) findViewById(R.id.btn_register);

		getCodeButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);

		phoneEdit.requestFocus();
	}

	/**
	 * Carries the submitted phone, hashed password and nickname so they can be stored once the
	 * server accepts the registration.
	 */
	private final class RegisterListener extends BaseRspListener {
		private String phone;
		private String password;
		private String nickname;

		public RegisterListener(String nickname, String phone, String password, Class<LoginRsp> cls) {
			super(cls, true);
			this.phone = phone;
			this.password = password;
			this.nickname = nickname;
		}

		@Override
		public void onParsed(BaseRsp data) {
			LoginRsp loginRsp = (LoginRsp) data;
			Integer result = null;
			String errMsg = null;
			// mobile and password are set before applyLogin, and nickname after it on the instance
			// applyLogin returns; save then persists the combined state.
			if (loginRsp != null && loginRsp.getResult() > 0) {
				UserManager u = UserManager.getInstance();
				u.mobile = phone;
				u.password = password;
				u = u.applyLogin(loginRsp);
				u.nickname = nickname;
				u.save();

				Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
				// MainActivity is started first, and only then is finishAllActivities called.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ActivityStack.getInstance();
				ActivityStack.finishAllActivities();
			} else {
				if (loginRsp != null) {
					result = loginRsp.getResult();
					errMsg = loginRsp.getErrMsg();
				}

				// Same failure reporting as the code request: raw details in wifi-only mode,
				// otherwise the server message only when present.
				if (AppState.isWifiOnly()) {
					showToast(getResources().getString(R.string.register_fail) + "[result=" + result + ", msg=" + errMsg + "]");
				} else {
					if (!CommonUtils2.isNullOrEmpty(errMsg)) {
						showToast(getResources().getString(R.string.register_fail) + "[" + errMsg + "]");
					} else {
						showToast(R.string.register_fail);
					}
				}

				Logger.logInfo(logTag, "register fail");
			}

			super.onParsed(data);
		}

		@Override
		public void onEnd(Response<String> res) {
			// The progress dialog spans onStart to onEnd, so it is hidden after both success and
			// failure.
			hideProgressDialog();
			super.onEnd(res);
		}

		@Override
		public void onStart(AbstractRequest<String> request) {
			showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onFailure(HttpException e, Response<String> res) {
			Logger.logInfo(logTag, "register fail");
			showToast(R.string.register_fail);

			// In wifi-only mode a failed request still opens MainActivity and calls
			// finishAllActivities.
			if (AppState.isWifiOnly()) {
				Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ActivityStack.getInstance();
				ActivityStack.finishAllActivities();
			}
			super.onFailure(e, res);
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels both requests and any pending countdown ticks so that neither their listeners
		// nor the countdown keep working against a destroyed screen.
		if (registerRequest != null) {
			registerRequest.cancel();
		}

		if (codeRequest != null) {
			codeRequest.cancel();
		}

		countdownHandler.removeMessages(0);

		super.onDestroy();
	}

}
