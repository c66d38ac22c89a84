/*
 * Thin wrapper that creates and shows a platform ProgressDialog and returns it so the caller can
 * dismiss it later.
 */
package com.evletix.sdk;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressUtil {

	/**
	 * 显示进度对话框
	 */
	public static ProgressDialog show(Context context, String title, String msg) {
		return ProgressDialog.show(context, title, msg);
	}
}
