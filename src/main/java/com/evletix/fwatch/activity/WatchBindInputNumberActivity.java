/*
 * Collects the phone number for a watch whose id and verify code were entered by hand, then
 * forwards all three to WatchRelationActivity and closes. The id and code arrive as Intent extras
 * and are only carried along. The button listener checks the number with TelephonyUtils before it
 * starts the next screen.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.TelephonyUtils;

/**
 * 手工输入手表号码成功之后，输入 手表対象 手机号码
 */
public class WatchBindInputNumberActivity extends BaseActivity {

	Integer watchUserId;
	Integer verifyCode;
    String watchMobile;
	EditText phoneInput;
	private Button bindButton;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_input;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.bind_watch);


		phoneInput = (EditText)findViewById(R.id.et_phone_number);
		bindButton = (Button)findViewById(R.id.btn_bind);
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// watchMobile is only ever set here. Once it holds a valid number, later clicks go
				// straight to the next screen.
				if(watchMobile==null || watchMobile.equals("")){
					watchMobile = phoneInput.getText().toString();
					if(!TelephonyUtils.isValidPhoneNumber(watchMobile)){
						phoneInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.input_phone) + "</font>"));
						// Clearing it makes the next click read the input again instead of reusing
						// the rejected text.
						watchMobile = null;
						return ;
					}
				}

				Intent intent = new Intent(WatchBindInputNumberActivity.this,WatchRelationActivity.class);
				intent.putExtra("watch_userid",watchUserId);
				intent.putExtra("verify_code",verifyCode);
				intent.putExtra("watch_mobile",watchMobile);
				startActivity(intent);

				// Finishing removes this screen from the back stack, so pressing back on the
				// relation screen does not return here.
				finish();
			}
		});
		Intent intent = getIntent();

		if(intent!=null){
			 // The listener above is registered before these are read; this works because no click
			 // can run until onCreate returns. Absent extras give 0.
			 watchUserId = intent.getIntExtra("watch_userid",0);
			 verifyCode = intent.getIntExtra("verify_code",0);
		}

	}

}
