/*
 * Reads the "company" meta-data value from the app's own manifest entry and returns it as a
 * string. It returns null when the value, the meta-data or the package lookup is missing.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * 厂商代码，取自清单中application的meta-data "company"
 */
public final class CompanyUtil {

	public static String getCompany(Context context) {
		String company = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all.
			if (info.metaData != null) {
				// 纯数字的值会被解析成数字，所以用get再转成字符串
				Object value = info.metaData.get("company");
				if (value != null) {
					// A number such as 1001, stored as an Integer, comes back as the string
					// "1001".
					company = value.toString();
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return company;
	}
}
