/*
 * Validates mainland mobile numbers against a pattern and reads the IMSI, SIM serial number and
 * device id from TelephonyManager. Each reader returns null when the app lacks phone-state
 * permission.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

/**
 * 手机卡信息和手机号码校验
 */
public final class TelephonyUtils {

	/**
	 * 11位大陆手机号，以1开头
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	public static boolean isValidPhoneNumber(String number) {
		// A null number is rejected before matching. "1" followed by ten digits passes, while a
		// "+86" prefix, spaces or dashes fail.
		return number != null && MOBILE.matcher(number).matches();
	}

	public static String getImsi(Context context) {
		try {
			return getManager(context).getSubscriberId();
		} catch (SecurityException e) {
			// 没有读取手机状态的权限时取不到
			return null;
		}
	}

	public static String getIccid(Context context) {
		try {
			return getManager(context).getSimSerialNumber();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getImei(Context context) {
		try {
			return getManager(context).getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * All three readers go through this helper, so each call fetches the system service afresh.
	 */
	private static TelephonyManager getManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
