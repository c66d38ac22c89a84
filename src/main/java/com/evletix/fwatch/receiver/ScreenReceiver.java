/*
 * Tracks screen on and off. Screen off clears the app-wide enabled flag, which gates
 * NetStatusReceiver's reconnects, and schedules an alarm with a 1000 ms delay. Screen on sets the
 * flag and reconnects the chat socket if it is not connected.
 */
package com.evletix.fwatch.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.service.AlarmScheduler;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.Logger;

/**
 * screen receiver
 * <p/>
 */
public class ScreenReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			Logger.logInfo("ScreenReceiver", "熄屏");

			FWApplication.getInstance().enabled = false;

			// 1 * 1000L is 1000 milliseconds.
			AlarmScheduler.scheduleAlarm(FWApplication.getAppContext(),
					1 * 1000L);


		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			Logger.logInfo("ScreenReceiver", "亮屏");

			FWApplication.getInstance().enabled = true;
			// Reads the static field rather than calling getInstance; getInstance is used only
			// when the field is null, and then only when the top activity is not the login screen.
			ChatSocketClient instance = ChatSocketClient.instance;
			if (instance != null) {
				if (!instance.isConnected()) {
					/*网络断开，重连；*/
					instance.connectToDefaultServer();
				}
			} else {
				ActivityStack.getInstance();
				Activity activity = ActivityStack.getTopActivity();
				if (activity != null) {
					// No connection is opened while the login screen is on top.
					if (activity instanceof LoginActivity) {
						return;
					}
					ChatSocketClient.getInstance(context).connectToDefaultServer();
				} else {
					Logger.logInfo("ScreenReceiver", "current activity is null");
				}
			}

		}
	}
}
