/*
 * Reports whether Wi-Fi or mobile data is connected. Both public checks delegate to one helper
 * that asks ConnectivityManager about that network type.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络连接状态
 */
public final class NetworkUtils {

	/**
	 * Wi-Fi是否已连接
	 */
	public static boolean isWifiConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * 移动网络是否已连接
	 */
	public static boolean isMobileConnected(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	private static boolean isConnected(Context context, int type) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(type);
		// getNetworkInfo returns null when the device has no network of that type, and that case
		// counts as not connected.
		return info != null && info.isConnected();
	}
}
