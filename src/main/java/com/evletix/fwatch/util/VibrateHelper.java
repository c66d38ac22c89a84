/*
 * Vibrates the device once for half a second through the system Vibrator service.
 */
package com.evletix.fwatch.util;

import android.app.Service;
import android.content.Context;
import android.os.Vibrator;

public final class VibrateHelper {

	public static void vibrate(Service context) {
		// vibrator震动处理
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// The app needs the VIBRATE permission for this call.
		vibrator.vibrate(500);// 震动500ms
	}
}
