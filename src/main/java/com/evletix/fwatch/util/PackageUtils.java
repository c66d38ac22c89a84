/*
 * Starts the system installer for an APK file. It also tests whether a package is installed by
 * trying to look up its PackageInfo.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * 安装包和已安装应用
 */
public final class PackageUtils {

	/**
	 * 打开系统安装界面安装apk
	 */
	public static void installApk(Context context, File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Required when the context is not an Activity, because starting an activity from such a
		// context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}

	/**
	 * 已安装应用的信息，未安装时返回null
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package shows up as NameNotFoundException, which becomes the null that
			// isPackageInstalled tests for.
			return null;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		return getPackageInfo(context, packageName) != null;
	}
}
