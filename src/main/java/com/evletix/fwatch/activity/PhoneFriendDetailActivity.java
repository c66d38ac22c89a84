/*
 * Copies the "friend_name" and "friend_number" intent extras straight into two text views in
 * onCreate. A missing extra gives null, which the text view shows as empty text.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;

/**
 * 手表的电话好友详情：显示名字和号码
 */
public class PhoneFriendDetailActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_phone_friend_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.contact_detail);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.tv_name)).setText(intent.getStringExtra("friend_name"));
		((TextView) findViewById(R.id.tv_number)).setText(intent.getStringExtra("friend_number"));
	}
}
