/*
 * Forwards a loading dialog's cancel to the caller's CancelListener when one was given; with a
 * null listener, cancelling the dialog triggers nothing further.
 */
package com.talrinor.wepay.ui;

import android.content.DialogInterface;

import com.talrinor.maframe.concurrent.CancelListener;

/**
 * 加载对话框被取消时通知调用者的 CancelListener
 */
final class ProgressCancelListener implements DialogInterface.OnCancelListener
{
	private final CancelListener cancelListener;

	ProgressCancelListener(BaseWepayActivity activity, CancelListener cancelListener, int cancelable)
	{
		this.cancelListener = cancelListener;
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		if (cancelListener != null)
			cancelListener.onCancel();
	}
}
