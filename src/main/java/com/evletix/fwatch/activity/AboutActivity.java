/*
 * Fills two text views once in onCreate, after the superclass call. The version line is the
 * version label string followed directly by AppUtils.getVersionName, with no separator.
 */
package com.evletix.fwatch.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.AppUtils;

/**
 * 关于我们: the app name and its version, opened from SettingActivity.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.about_us);
		((TextView) findViewById(R.id.tv_app_name)).setText(R.string.app_name);
		((TextView) findViewById(R.id.tv_version)).setText(
				getResources().getString(R.string.version) + AppUtils.getVersionName(this));
	}
}
