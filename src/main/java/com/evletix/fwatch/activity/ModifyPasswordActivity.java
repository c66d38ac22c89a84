/*
 * Lets a user set a new password after proving ownership of a phone number with a server-issued
 * verification code. The get-code button sends the number through ApiRequests.sendBaseRequest and
 * starts a 60-second button countdown run by CountdownHandler, which reads and updates the shared
 * countdown and getCodeButton fields. The modify button checks each field in order, replaces the
 * password with its MD5 digest, and posts a ModifyPasswordReq with AesUtil key headers. On a
 * positive result, PasswordResetListener copies the phone and digest into UserManager and closes
 * the screen. onDestroy cancels the pending request and stops the countdown.
 */
package com.evletix.fwatch.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.ModifyPasswordReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.LocalKeyJsonBody;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.BaseRspListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.Md5Util;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.rs.R;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = ModifyPasswordActivity.class.getName();
	private EditText phoneInput;
	private EditText codeInput;
	private EditText passwordInput;
	private EditText passwordConfirmInput;
	private Button modifyButton;

	/**
	 * Package-private so that CountdownHandler can relabel and re-enable it on each tick.
	 */
	Button getCodeButton;

	/**
	 * Latest submitted reset request, kept so it can be cancelled before a resubmit and in
	 * onDestroy.
	 */
	private StringRequest request;

	/**
	 * Seconds left on the button label; set to 60 in onStart and decremented once per tick by
	 * CountdownHandler.
	 */
	int countdown;
	/**
	 * Holds the activity only weakly, so pending ticks do not keep a destroyed screen alive.
	 */
	CountdownHandler handler = new CountdownHandler(this);

	@Override
	protected int getLayoutId() {
		return R.layout.activity_modify_password;
	}

	@Override
	public void onClick(View v) {
		String number;
		switch (v.getId()) {
		case R.id.btn_get_verify_code:
			try {
				number = phoneInput.getText().toString();
				// An empty number or one failing TelephonyUtils.isValidPhoneNumber becomes null,
				// so the next check covers both cases; it returns with only a log line and no
				// error on the field.
				number = !TextUtils.isEmpty(number) && TelephonyUtils.isValidPhoneNumber(number) ? number : null;
				if (TextUtils.isEmpty(number)) {
					Logger.logInfo(TAG, "getVerifyCode(): number is invalid or empty");
					return;
				}
				ApiRequests.sendBaseRequest(number, new BaseRspListener(BaseRsp.class, false) {

					@Override
					public final void onStart(AbstractRequest<String> arg0) {
						// Message 0 starts the tick loop, and the button stays disabled until the
						// loop reaches zero or the request fails.
						handler.sendEmptyMessage(0);
						getCodeButton.setEnabled(false);
						countdown = 60;
						super.onStart(arg0);
					}

					@Override
					public final void onEnd(Response<String> arg0) {
						super.onEnd(arg0);
					}

					@Override
					public final void onFailure(HttpException arg0, Response<String> arg1) {
						showToast(R.string.get_code_fail);
						// Removing pending message 0 ends the loop, so a late tick cannot
						// overwrite the label or re-enable the button a second time.
						handler.removeMessages(0);
						getCodeButton.setText(getResources().getString(R.string.get_verify_code_again));
						getCodeButton.setEnabled(true);
						super.onFailure(arg0, arg1);
					}

					@Override
					public final void onParsed(BaseRsp o) {
						Integer result = null;
						String errorMsg = null;
						// Any result above zero counts as success and the countdown keeps running.
						// A null response leaves result and errorMsg null, so the detailed toast
						// reads "[result=null, msg=null]".
						if (o != null && o.getResult() > 0) {
							showToast(R.string.get_code_success);
						} else {
							if (o != null) {
								result = o.getResult();
								errorMsg = o.getErrMsg();
							}
							// When AppState.isWifiOnly() is true the toast shows both raw fields;
							// otherwise only a non-empty server message is appended.
							if (AppState.isWifiOnly()) {
								showToast(getResources().getString(R.string.get_code_fail) + "[result=" + result + ", msg=" + errorMsg + "]");
							}else{
								if (!CommonUtils2.isNullOrEmpty(errorMsg)) {
									showToast(getResources().getString(R.string.get_code_fail) + "[" + errorMsg + "]");
								} else {
									showToast(R.string.get_code_fail);
								}
							}
							handler.removeMessages(0);
							getCodeButton.setText(getResources().getString(R.string.get_verify_code_again));
							getCodeButton.setEnabled(true);
						}
						super.onParsed(o);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_modify_password:
			number = phoneInput.getText().toString();
			// Checks run in field order and stop at the first failure, marking only that field
			// with a red error.
			if (!TelephonyUtils.isValidPhoneNumber(number)) {
				String erroer = getResources().getString(R.string.phone_tip);
				phoneInput.setError(Html.fromHtml("<font color='red'>" + erroer + "</font>"));
				return;
			}
			String verifyCode = codeInput.getText().toString();
			if (TextUtils.isEmpty(verifyCode)) {
				String erroer = getResources().getString(R.string.code_tip);
				codeInput.setError(Html.fromHtml("<font color='red'>" + erroer + "</font>"));
				return;
			}
			int code;
			try {
				// The code must parse as an int, so "12a4" is flagged here just like an empty
				// code.
				code = Integer.parseInt(verifyCode);
			} catch (NumberFormatException e) {
				String erroer = getResources().getString(R.string.code_tip);
				codeInput.setError(Html.fromHtml("<font color='red'>" + erroer + "</font>"));
				return;
			}
			String password = passwordInput.getText().toString();
			if (TextUtils.isEmpty(password)) {
				String erroer = getResources().getString(R.string.psd_tip);
				passwordInput.setError(Html.fromHtml("<font color='red'>" + erroer + "</font>"));
				return;
			}
			// Requires 6 to 16 characters, each a letter, a digit or one of @!#$%^&*.~. For
			// example, "abc12" is too short, "abc 123" fails on the space, and "abc123" passes.
			boolean isMatch = Pattern.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,16}$", password);
			if (!isMatch) {
				String erroer = getResources().getString(R.string.character_tip);
				passwordInput.setError(Html.fromHtml("<font color='red'>" + erroer + "</font>"));
				return;
			}
			String password2 = passwordConfirmInput.getText().toString();
			// The typed confirmation is compared with the typed password, before hashing.
			if (!password.equals(password2)) {
				String erroer = getResources().getString(R.string.password_err);
				passwordConfirmInput.setError(Html.fromHtml("<font color='red'>" + erroer + "</font>"));
				return;
			}
			Logger.logInfo(TAG, "modifyPassword(): number=" + number);
			try {
				// An earlier reset request is cancelled before the new one starts.
				if (request != null) {
					request.cancel();
				}
				// From here password holds the MD5 digest, and both the request body and
				// PasswordResetListener receive the digest instead of the typed text.
				password = Md5Util.md5(password);
				String url = ServerConfig.modifyPasswordUrl;
				PasswordResetListener listener = new PasswordResetListener(number, password, BaseRsp.class);
				StringRequest newRequest = new StringRequest(url).setMethod(HttpMethods.Post).setHeaders(AesUtil.buildKeyHeaders())
						.setHttpBody(new LocalKeyJsonBody(new ModifyPasswordReq(number, password, code)))
						.setHttpListener(listener);
				LiteHttpHolder.getClient().executeAsync(newRequest);
				// Assigned only after executeAsync, so request refers to the most recently
				// submitted reset.
				request = newRequest;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.modify_password);
		phoneInput = (EditText) findViewById(R.id.et_number);
		codeInput = (EditText) findViewById(R.id.et_verify_code);
		getCodeButton = (Button) findViewById(R.id.btn_get_verify_code);

		passwordInput = (EditText) findViewById(R.id.et_password);
		passwordInput.addTextChangedListener(new InputFilterWatcher(passwordInput, null, 7));

		passwordConfirmInput = (EditText) findViewById(R.id.et_password2);
		passwordConfirmInput.addTextChangedListener(new InputFilterWatcher(passwordConfirmInput, null, 7));

		modifyButton = (Button) findViewById(R.id.btn_modify_password);
		getCodeButton.setOnClickListener(this);
		modifyButton.setOnClickListener(this);
		String number = getIntent().getStringExtra("number");
		if (!TextUtils.isEmpty(number)) {
			phoneInput.setText(number);
			phoneInput.setSelection(number.length());
		}
		phoneInput.requestFocus();
	}
	

	@Override
	protected void onDestroy() {
		if (request != null) {
			request.cancel();
		}
		// Drops any scheduled tick so the loop stops with the screen.
		handler.removeMessages(0);
		super.onDestroy();
	}

	@Override
	protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back only dismisses the progress dialog. The in-flight request is not cancelled, so its
		// listener still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			return true;
		} else {
			return super.onProgressDialogKey(dialog, keyCode, event);
		}
	}

	/**
	 * Carries the phone number and hashed password so that a successful response can store them in
	 * UserManager.
	 */
	private final class PasswordResetListener extends BaseRspListener {

		private String phone;
		private String password;

		public PasswordResetListener(String phone, String password, Class clz) {
			super(clz, false);
			this.phone = phone;
			this.password = password;
		}

		@Override
		public final void onStart(AbstractRequest<String> arg0) {
			// The dialog shown here is hidden in onEnd.
			showProgressDialog();
			super.onStart(arg0);
		}

		@Override
		public final void onEnd(Response<String> arg0) {
			hideProgressDialog();
			super.onEnd(arg0);
		}

		@Override
		public final void onFailure(HttpException arg0, Response<String> arg1) {
			Logger.logInfo(TAG, "modify password_fail fail");
			showToast(R.string.modify_password_fail);
			super.onFailure(arg0, arg1);
		}

		@Override
		public final void onParsed(BaseRsp rsp) {
			Integer result = null;
			String errorMsg = null;
			// On a positive result it stores the credentials and finishes. Otherwise the toast
			// follows the same rules as the code request.
			if (rsp != null && rsp.getResult() > 0) {
				UserManager.getInstance().mobile = phone;
				UserManager.getInstance().password = password;
				showToast(R.string.reset_psd);
				finish();
			} else {
				if (rsp != null) {
					result = rsp.getResult();
					errorMsg = rsp.getErrMsg();
				}
				if (AppState.isWifiOnly()) {
					showToast(getResources().getString(R.string.modify_password_fail) + "[result=" + result + ", msg=" + errorMsg + "]");
				}else{
					if (!CommonUtils2.isNullOrEmpty(errorMsg)) {
						showToast(getResources().getString(R.string.modify_password_fail) + "[" + errorMsg + "]");
					} else {
						showToast(R.string.modify_password_fail);
					}
				}
				Logger.logInfo(TAG, "modify password fail");
			}
			super.onParsed(rsp);
		}
	}

	// Counts down once per second on the "get verify code" button, then re-enables it.
	static final class CountdownHandler extends Handler {
		/**
		 * Read on every tick; once the activity has been collected, get() returns null.
		 */
		WeakReference<ModifyPasswordActivity> activityRef;

		CountdownHandler(ModifyPasswordActivity activity) {
			activityRef = new WeakReference<ModifyPasswordActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			ModifyPasswordActivity activity = activityRef.get();
			switch (msg.what) {
			case 0:
				// With no activity, the message is dropped and no next tick is scheduled, which
				// ends the loop.
				if (activity != null) {
					String	str = activity.getResources().getString(R.string.get_verify_code_again);
					activity.getCodeButton.setText(str + "(" + activity.countdown + ")");
					// Starting from 60, each tick shows the current value and then decrements, so
					// the label runs (60), (59) … (1). At 0 the "(0)" label is replaced at once by
					// plain text and the button is re-enabled, about 60 seconds after the start.
					if (activity.countdown > 0) {
						activity.handler.sendEmptyMessageDelayed(0, 1000);
						activity.countdown--;
					} else {
						activity.getCodeButton.setText(activity.getResources().getString(R.string.get_verify_code_again));
						activity.getCodeButton.setEnabled(true);
					}
				}
				break;
			}
		}
	}

}
