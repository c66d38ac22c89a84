/*
 * Shows short toasts through one shared Toast, so new text replaces the current message instead of
 * queueing another toast; the text must be non-null once the toast exists.
 */
package com.evletix.player.util;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {

	protected static Toast toast = null;
	private static long lastShowTime = 0, currentTime = 0;
	private static String lastText;

	public static void showResource(Context context, int id) {
		show(context, context.getString(id));
	}

	/**
	 * 显示Toast，复用同一个Toast实例
	 */
	public static void show(Context context, String text) {
		// The first call creates the toast with the caller's context and keeps it for later calls.
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
			toast.show();
			lastShowTime = System.currentTimeMillis();
		} else {
			currentTime = System.currentTimeMillis();
			if (text.equals(lastText)) {
				if (currentTime - lastShowTime > 0) {
					toast.show();
				}
			} else {
				lastText = text;
				toast.setText(text);
				toast.show();
			}
		}
		lastShowTime = currentTime;
	}
}
