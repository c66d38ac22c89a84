/*
 * Schedules and cancels a wake-up alarm that starts SptalkService. Both methods build the same
 * service PendingIntent (same component, request code 0, FLAG_UPDATE_CURRENT), so cancelAlarm
 * removes whatever scheduleAlarm last set, and a new schedule replaces the earlier one.
 */
package com.evletix.fwatch.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evletix.fwatch.util.Logger;

public class AlarmScheduler {
	private static String TAG = AlarmScheduler.class.getSimpleName();
	
	public static void cancelAlarm(Context ctx) {
		Intent fwIntent = new Intent(ctx, SptalkService.class);
		PendingIntent servicePIntent = PendingIntent.getService(ctx, 0, fwIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManger = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		alarmManger.cancel(servicePIntent);
	}
	
	/**
	 * triggerAtMillis is a delay added to the current wall-clock time, e.g. 60000 fires about one
	 * minute after the call; RTC_WAKEUP wakes the device at that moment.
	 */
	public static void scheduleAlarm(Context ctx, long triggerAtMillis) {
		Intent fwIntent = new Intent(ctx, SptalkService.class);
		PendingIntent servicePIntent = null;
		try {
			servicePIntent = PendingIntent.getService(ctx, 0, fwIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		} catch (Exception e) {
			Log.i(TAG, "failed to start " + e.toString());
		}
		AlarmManager alarmManger = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		long startTime = System.currentTimeMillis() + triggerAtMillis;
		// From KitKat on, set() may defer the alarm, so setExact is used to keep the requested
		// time.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			Logger.logInfo(TAG, "triggerAtMillis=" + triggerAtMillis);
			alarmManger.setExact(AlarmManager.RTC_WAKEUP, startTime, servicePIntent);
		} else {
			alarmManger.set(AlarmManager.RTC_WAKEUP, startTime, servicePIntent);
		}
	}
	
}
