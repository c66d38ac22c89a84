/*
 * Reacts to connectivity broadcasts: when an available wifi, ethernet or mobile network is active,
 * it may restart the chat socket. A reconnect needs the app-wide enabled flag, which
 * ScreenReceiver clears on screen off and sets on screen on. It also needs an existing socket
 * message receiver, a top activity that is not the login screen, and a socket client that is not
 * already connected.
 */
package com.evletix.fwatch.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.SocketMessageReceiver;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.Logger;

/**
 * 描述：NetStatusReceiver.java的实现用于监听网络状态改变的广播接收者.
 * <p>
 */
public class NetStatusReceiver extends BroadcastReceiver {

	/**
	 * Resets the receiver's retryCount to 3 before starting a fresh connection to the default
	 * server.
	 */
	private static void reconnectIfNeeded() {

		if (FWApplication.getInstance().enabled) {
			ChatManager.getInstance();
			SocketMessageReceiver rec = ChatManager.getSocketReceiver();
			if (rec != null) {
				ActivityStack.getInstance();
				Activity activity = ActivityStack.getTopActivity();
				// Skipping the login screen means the socket teardown done by ReLoginReceiver,
				// which ends on LoginActivity, is not undone by a network change.
				if (activity != null && !(activity instanceof LoginActivity)
						&& !ChatSocketClient.getInstance(FWApplication.getAppContext()).isConnected()) {
					rec.retryCount = 3;
					ChatSocketClient.getInstance(FWApplication.getAppContext()).connectToDefaultServer();
				}
			}
		}
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
	 * android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager mManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when no network is active, which the next check treats as offline.
			NetworkInfo activeNetInfo = mManager.getActiveNetworkInfo();// 获取本地网络连接信息
			if (activeNetInfo != null && activeNetInfo.isAvailable()) {// 有网络连接情况下
				// Other network types are ignored, and all three handled types take the same
				// reconnect path.
				if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					Logger.logInfo("NetStatusReceiver", "网络状态改变wifi");
					reconnectIfNeeded();
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
					Logger.logInfo("NetStatusReceiver", "网络状态改变有线网络");
					reconnectIfNeeded();
				} else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
					Logger.logInfo("NetStatusReceiver", "网络状态改变移动网络");
					reconnectIfNeeded();
				}
			}
		}
	}
}
