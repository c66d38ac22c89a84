/*
 * Runs the login screen: it checks the phone number and password, MD5-hashes the password and
 * sends the login request through ApiRequests, with a LoginCallback handling the reply. On success
 * the callback stores the user, the location refresh time and the bound watches, then opens
 * MainActivity and finishes every other activity on the stack. The register and forgot-password
 * links open their screens, passing along the typed number when it is valid. Typing a valid number
 * loads that user's cached head image, and the first time the window gains focus, a version-check
 * response passed in the intent is handed to UpdateManager.
 */
package com.evletix.fwatch.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.CheckVersionRsp;
import com.evletix.fwatch.data.api.LoginRsp;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.BaseRspListener;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.Md5Util;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.fwatch.util.UpdateManager;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.InputFilterWatcher;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getName();

	EditText numberInput;
	private EditText passwordInput;
	/**
	 * Cleared on the first window focus so the version check in onWindowFocusChanged runs only
	 * once per instance.
	 */
	private boolean firstFocus = true;
	/**
	 * Held so that a new login click and onDestroy can cancel the request still in flight.
	 */
	private StringRequest loginRequest;
	ImageView headImage;

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_login:
				String number = numberInput.getText().toString();
				// An invalid number puts a red error on the field and breaks before the password
				// is read, so nothing is sent.
				if (!TelephonyUtils.isValidPhoneNumber(number)) {
					String phoneTip = getResources().getString(R.string.phone_tip);
					String msg = "<font color='red'>" + phoneTip + "</font>";
					Spanned temp = Html.fromHtml(msg);
					numberInput.setError(temp);
					break;
				} else {
					String password = passwordInput.getText().toString();
					if (TextUtils.isEmpty(password)) {
						String psdtip = getResources().getString(R.string.password_tip);
						String msg = "<font color='red'>" + psdtip + "</font>";
						Spanned temp = Html.fromHtml(msg);
						passwordInput.setError(temp);
						break;
					}
					// Accepts 6 to 16 characters drawn only from letters, digits and @!#$%^&*.~,
					// so "abc12" fails on length and "abc 123" fails on the space, while "abc123"
					// passes.
					String rules = "^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,16}$";
					boolean psdflag = Pattern.matches(rules,password);
					if(!psdflag){
						String psdsErr = getResources().getString(R.string.psdErr_tip);
						String msg = "<font color='red'>" + psdsErr + "</font>";
						Spanned temp = Html.fromHtml(msg);
						passwordInput.setError(temp);
						break;
					}
					Log.i(TAG, "login(): number=" + number);

					try {
						// Cancelling any earlier request first keeps two pending logins from both
						// reaching the callback.
						if (loginRequest != null) {
							loginRequest.cancel();
						}

						// From here on only the MD5 hash is used: it is what gets sent and what
						// the callback later stores in UserManager.
						password = Md5Util.md5(password);
						loginRequest = ApiRequests.sendLoginRequest(number, password, new LoginCallback(number, password));
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			// The login case breaks on every path, so control never falls through into the
			// register case.
			case R.id.tv_register:
				navigateWithNumber(RegisterActivity.class);
				break;

			case R.id.tv_forget_password:
				navigateWithNumber(ModifyPasswordActivity.class);
				break;

			default:
				break;
		}
	}

    private final class LoginCallback extends BaseRspListener {

        private String number;
        private String password;

		public LoginCallback(String number, String password) {
            super(LoginRsp.class, true);
            this.number=number;
            this.password=password;
        }

		@Override
		public final void onParsed(BaseRsp baseRsp) {
			LoginRsp loginRsp = (LoginRsp) baseRsp;
			hideProgressDialog();
			// Only a parsed response with a result above zero counts as success; a null response
			// or a result of zero or less goes to the failure branch.
			if (loginRsp != null && loginRsp.getResult() > 0) {
				Integer refreshTimeInSeconds = null;

				// update user
				UserManager userManager = UserManager.getInstance();
				userManager.mobile = number;
				userManager.password = password;

                // applyLogin fills the manager from the response, then save persists it together
                // with the number and hashed password set just above.
                userManager.applyLogin(loginRsp).save();
                refreshTimeInSeconds = loginRsp.getRefresh_time();

				if (refreshTimeInSeconds != null) {
					// The server sends the interval in seconds and the preference holds
					// milliseconds, so 30 is stored as 30000.
					PrefsHelper.getPrefs(LoginActivity.this).putInt("lbs_refresh_time", refreshTimeInSeconds * 1000);
				}

                WatchManager.getInstance().replaceWatches(loginRsp.getBind_list());

                // navigate to main activity
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				// CLEAR_TOP together with finishAllActivities leaves MainActivity as the screen
				// the user is on, with the login screen gone.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ActivityStack.getInstance().finishAllActivities();
			} else {
                Integer result = null;
                String msg = null;
                if (loginRsp != null) {
                    result = loginRsp.getResult();
					msg = loginRsp.getErrMsg();
				}

				// In wifi-only mode the raw code and message are shown, for example "[result=-1,
				// msg=null]"; otherwise the server message is appended only when it is non-empty.
				if (AppState.isWifiOnly()) {
					showToast(getResources().getString(R.string.login_fail) + "[result=" + result + ", msg=" + msg + "]");
				} else {
					if (!CommonUtils2.isNullOrEmpty(msg)) {
						showToast(getResources().getString(
								R.string.login_fail) + "[" + msg + "]");
					} else {
						showToast(R.string.login_fail);
					}
				}
				Log.i(TAG, "login fail");
			}
		}

		@Override
		public final void onEnd(Response<String> response) {
			// Hiding the dialog here as well as in onParsed and onFailure means it closes
			// whichever way the request ends.
			hideProgressDialog();
			super.onEnd(response);
		}

		@Override
		public final void onFailure(HttpException e, Response<String> response) {
			Log.i(TAG, "login fail");
			hideProgressDialog();
			showToast(R.string.login_fail);
			// In wifi-only mode a failed network request still moves on to MainActivity after the
			// failure toast.
			if (AppState.isWifiOnly()) {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				ActivityStack.getInstance().finishAllActivities();
			}
			super.onFailure(e, response);
		}

		@Override
		public final void onStart(AbstractRequest<String> request) {
			// Opens the progress dialog that the other three callbacks close.
			LoginActivity.this.showProgressDialog();
			super.onStart(request);
		}
	}

	/**
	 * Adds the "number" extra only when the field is non-empty and holds a valid phone number;
	 * otherwise the target screen opens with no number.
	 */
	private void navigateWithNumber(Class clazz) {
		Intent intent = new Intent(this, clazz);
		String number = numberInput.getText().toString();
		if (!TextUtils.isEmpty(number)) {
			if (TelephonyUtils.isValidPhoneNumber(number)) {
				intent.putExtra("number", number);
			}
		}
		startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("TAG","LoginActivity Create");
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);

		headImage=(ImageView) findViewById(R.id.iv_head);

		numberInput = (EditText) findViewById(R.id.et_number);

		passwordInput = (EditText) findViewById(R.id.et_password);
		passwordInput.addTextChangedListener(new InputFilterWatcher(passwordInput, null, 7));

		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_forget_password).setOnClickListener(this);
		findViewById(R.id.tv_register).setOnClickListener(this);

		numberInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// For each edit that forms a valid number, the head URL is read from the "headurl"
				// key of the preference store named "u" plus the trimmed number; a missing URL
				// reaches the loader as null.
				String number=numberInput.getText().toString();
				if(TelephonyUtils.isValidPhoneNumber(number)){
					String head_url = PreferenceHelper.getInstance(LoginActivity.this, "u" + number.trim()).getString("headurl", null);
					ImageLoader.getInstance().displayImage(head_url, headImage, HeadImageOptions.createOptions(R.drawable.ic_headuser));
				}
			}
		});

        // Pre-fills the last known mobile number and puts the cursor after its trimmed length.
        String number = UserManager.getInstance().mobile;
        if (!TextUtils.isEmpty(number)) {
			numberInput.setText(number);
			numberInput.setSelection(number.trim().length());
		}
	}

    @Override
    protected void onDestroy() {
        // Cancelling here keeps the login request from running on after the screen is destroyed.
        if (loginRequest != null) {
            loginRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		boolean handled = false;
		// Back dismisses the progress dialog and consumes the key, but the login request itself is
		// left running.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialog.dismiss();
			handled = true;
		} else {
			handled = super.onProgressDialogKey(dialog, keyCode, event);
		}
		return handled;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Runs only on the first gain of focus, so the version response is handled once, after the
		// window is showing.
		if (hasFocus && firstFocus) {
			firstFocus = false;
			Intent intent = getIntent();
			if (intent != null) {
				// Expects a CheckVersionRsp in the "data" extra and hands it to UpdateManager only
				// when its result is non-null.
				CheckVersionRsp checkVersionRsp = (CheckVersionRsp) intent.getSerializableExtra("data");
				if (checkVersionRsp != null && checkVersionRsp.getResult() != null) {
					UpdateManager manager = new UpdateManager(this);
					manager.handleVersionResponse(checkVersionRsp);
				}
			}
		}
	}
}
