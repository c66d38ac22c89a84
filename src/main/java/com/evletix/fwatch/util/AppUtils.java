/*
 * Static helpers for the running app: inflating layouts with the application context, reading this
 * package's version name and code from PackageManager, and checking whether another package's
 * activity is on top of the latest task.
 */
package com.evletix.fwatch.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.evletix.fwatch.FWApplication;

import java.util.List;

public final class AppUtils {

	/**
	 * Inflates with no parent, so layout parameters declared on the layout's root element are not
	 * applied.
	 */
	public static View inflateView(int layout) {
		return LayoutInflater.from(FWApplication.getInstance()).inflate(layout,
				null);
	}

	/**
	 * 获取应用程序版本名称信息
	 *
	 * @return 当前应用的版本名称
	 */
	public static String getVersionName(Context context) {
		PackageManager packageManager = context.getPackageManager();

		// Returned unchanged when the package lookup fails, so callers get an empty name rather
		// than null.
		String versionNameString = "";
		try {
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionNameString = packInfo.versionName; // 版本名
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionNameString;
	}

	public static int getVersionCode(Context context) {
		PackageManager packageManager = context.getPackageManager();
		// Fallback value returned only if the package lookup throws.
		int versionCode = 12;
		try {
			// getPackageName()是你当前类的包名，0代表是获取版本信息
			PackageInfo packInfo = packageManager.getPackageInfo(
					context.getPackageName(), 0);
			versionCode = packInfo.versionCode; // 版本号
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}
	
	/**
	 * app是否在后台
	 */
	public static boolean isAppInBackground(Context context) {
	    ActivityManager activityManager = (ActivityManager) context
	            .getSystemService(Context.ACTIVITY_SERVICE);
	    List<ActivityManager.RunningTaskInfo> tasks = activityManager
	            .getRunningTasks(1);
	    // Looks only at the single most recent task; its top activity decides the answer.
	    ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
	    ComponentName topActivity = runningTaskInfo.topActivity;
	    
	    // Any top activity from another package counts as background, so this app on top returns
	    // false.
	    if (!FWApplication.getInstance().getPackageName().equals(topActivity.getPackageName())) {
	        return true;
	    }
	    return false;
	}
}
