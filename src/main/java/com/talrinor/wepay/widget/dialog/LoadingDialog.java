/*
 * Builds a title-less dialog in code: a vertical, centred layout holding a progress animation
 * above a black message line.
 */
package com.talrinor.wepay.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载对话框: 加载动画 (可替换) 和一行提示文字
 */
public class LoadingDialog extends Dialog
{
	private final LinearLayout content;
	private View loadingView;
	private final TextView messageView;

	public LoadingDialog(Context context)
	{
		super(context);
		// The feature is requested before setContentView, which Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		content.setPadding(40, 40, 40, 40);
		loadingView = new ProgressBar(context);
		content.addView(loadingView);
		messageView = new TextView(context);
		messageView.setTextColor(Color.BLACK);
		messageView.setPadding(0, 20, 0, 0);
		content.addView(messageView);
		setContentView(content);
	}

	public void setLoadingView(View view)
	{
		// The old animation view is removed and the new one inserted at index 0, so the animation
		// stays above the message.
		content.removeView(loadingView);
		loadingView = view;
		content.addView(view, 0);
	}

	public void setMessage(String message)
	{
		messageView.setText(message);
	}
}
