/*
 * Holds the payment module's shared application context and address prefix, and checks
 * connectivity through that context; sAppContext must be set before checkNetWork runs, since it is
 * used without a null check.
 */
package com.talrinor.wepay.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 支付模块的全局设置: 应用上下文和请求地址前缀
 */
public final class WepayHelper
{
	public static Context sAppContext;
	public static String prefix = "";

	/**
	 * 当前是否有可用网络
	 */
	public static boolean checkNetWork()
	{
		ConnectivityManager cm = (ConnectivityManager) sAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
