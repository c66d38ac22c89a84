/*
 * Consumes every touch on the mask, so nothing reaches the views below, and closes the activity's
 * first dialog fragment only on ACTION_UP, so one tap closes once.
 */
package com.talrinor.wepay.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * 点对话框式 fragment 外的遮罩时关闭该 fragment; 遮罩吞掉触摸, 不传给下面的界面
 */
final class MaskTouchListener implements View.OnTouchListener
{
	private final BaseWepayActivity activity;

	MaskTouchListener(BaseWepayActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_UP)
			activity.closeDialogFirstFragment();
		return true;
	}
}
