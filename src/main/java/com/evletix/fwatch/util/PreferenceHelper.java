/*
 * Wraps SharedPreferences in one shared instance. Each getInstance call rebinds that instance to
 * the named file, so a reference obtained earlier then reads and writes the most recently named
 * file.
 */
package com.evletix.fwatch.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	protected static PreferenceHelper instance;

	private SharedPreferences preferences;

	public static PreferenceHelper getInstance(Context context, String fileName) {
		if (instance == null) {
			instance = new PreferenceHelper();
		}

		// Runs on every call, not only the first, which is what switches the shared instance's
		// file.
		instance.preferences = context.getSharedPreferences(fileName,
				Context.MODE_PRIVATE);
		return instance;
	}

	protected PreferenceHelper() {

	}

	public final long getLong(String key) {
		// A missing key reads as 0.
		return preferences.getLong(key, 0L);
	}

	public final void putInt(String key, int value) {
		SharedPreferences.Editor localEditor = preferences.edit();
		localEditor.putInt(key, value);
		// commit writes to disk before returning, so these puts block the calling thread.
		localEditor.commit();
	}

	public final void putLong(String key, long value) {
		SharedPreferences.Editor localEditor = preferences.edit();
		localEditor.putLong(key, value);
		localEditor.commit();
	}

	public final void putString(String key, String value) {
		SharedPreferences.Editor localEditor = preferences.edit();
		localEditor.putString(key, value);
		localEditor.commit();
	}

	public final void putBoolean(String key, boolean value) {
		SharedPreferences.Editor localEditor = preferences.edit();
		localEditor.putBoolean(key, value);
		localEditor.commit();
	}

	public final int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public final String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	public final boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}
}
