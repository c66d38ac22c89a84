/*
 * Supplies the shared PreferenceHelper under the "fwatch" file name, typed as PrefsHelper.
 */
package com.evletix.fwatch.util;

import android.content.Context;

/**
 * 应用全局配置文件，与PreferenceHelper共用同一个实例
 */
public class PrefsHelper extends PreferenceHelper {

	private static final String FILE_NAME = "fwatch";

	protected PrefsHelper() {

	}

	public static PrefsHelper getPrefs(Context context) {
		// A null shared instance, or a plain PreferenceHelper one, is replaced by a PrefsHelper
		// before getInstance runs, so the cast has a PrefsHelper to work on.
		if (!(instance instanceof PrefsHelper)) {
			instance = new PrefsHelper();
		}
		return (PrefsHelper) getInstance(context, FILE_NAME);
	}
}
