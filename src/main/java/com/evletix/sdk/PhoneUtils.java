/*
 * Collects the SIM and device identifiers and the app version code into one object through
 * getInfo; values that cannot be read stay empty or 0.
 */
package com.evletix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

/**
 * 手机信息: imsi, iccid, imei 和应用版本号 (读不到时为空串 / 0)
 */
public class PhoneUtils {
	private String imsi = "";
	private String iccid = "";
	private String imei = "";
	private int apkVersion;

	public static PhoneUtils getInfo(Context context) {
		PhoneUtils info = new PhoneUtils();
		// Any failure here, such as a missing permission or a null service, is logged. The
		// identifiers after the failing call keep their empty default.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			info.imsi = nonNull(tm.getSubscriberId());
			info.iccid = nonNull(tm.getSimSerialNumber());
			info.imei = nonNull(tm.getDeviceId());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Reads the versionCode of this app's own package; on failure apkVersion stays 0.
			info.apkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	public String getImsi() {
		return imsi;
	}

	public String getIccid() {
		return iccid;
	}

	public String getImei() {
		return imei;
	}

	public int getApkVersion() {
		return apkVersion;
	}
}
