/*
 * Forces the user back to the login screen. requestRelogin clears the in-memory user session and
 * sends a broadcast limited to this package. onReceive, on that action, finishes every activity
 * and marks the app as not in the foreground. It then tears down chat state and the socket,
 * releases server addresses, stops the command socket service and starts LoginActivity in a new
 * task.
 */
package com.evletix.fwatch.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.ServerAddressHolder;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.AppState;

public class ReLoginReceiver extends BroadcastReceiver {
	/**
	 * 请求重新登陆
	 */
	public static void requestRelogin() {
		UserManager user = UserManager.getInstance();
		// userId 0 and empty strings are the cleared session state.
		user.userId = 0;
		user.password = "";
		user.nickname = "";
		user.headUrl = "";
		user.token = "";
		Intent intent = new Intent("fwatch.ACTION_RELOGIN");
		Context mContext = FWApplication.getAppContext();
		// setPackage limits delivery to receivers in this app.
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);

	}

	/**
	 * (non-Javadoc)
	 *
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("fwatch.ACTION_RELOGIN")) {

			ActivityStack.getInstance().finishAllActivities();
			AppState.setInForeground(false);
			// The ping is sent before the chat manager and socket client are closed and destroyed
			// below.
			WatchChatRequests.sendPing();
			// Sending messages are reset before close, and ChatManager.destroy runs last, after
			// the socket instance is destroyed.
			ChatManager.getInstance().resetSendingMsgs();
			ChatManager.getInstance().close();
			ChatSocketClient.getInstance(context).destroyInstance();
			ChatManager.destroy();

			ServerAddressHolder.release();

			context.stopService(new Intent(context, CmdSocketService.class));
			Intent intent1 = new Intent(context, LoginActivity.class);
			// NEW_TASK is required because a receiver context is not an activity, and every
			// activity was just finished.
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent1);

		}
	}
}
