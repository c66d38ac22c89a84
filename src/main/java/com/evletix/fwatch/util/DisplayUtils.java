/*
 * Converts dp to pixels using the screen density and returns an unrounded float, leaving any
 * rounding to the caller.
 */
package com.evletix.fwatch.util;

import android.content.Context;

/**
 * 尺寸换算
 */
public final class DisplayUtils {

	/**
	 * dp转像素，例如密度2.0时8dp为16像素
	 */
	public static float dpToPx(Context context, float dp) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
