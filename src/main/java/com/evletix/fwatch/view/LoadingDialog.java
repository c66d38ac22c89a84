package com.evletix.fwatch.view;

import android.app.Dialog;
import android.content.Context;

import com.evletix.fwatch.rs.R;

/**
 * Borderless progress dialog of the screens. The caller sets its content view (BaseActivity uses
 * dialog_progress_view) after show().
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingDialog create(Context context) {
		return new LoadingDialog(context, R.style.rs_customProgressDialog);
	}
}
