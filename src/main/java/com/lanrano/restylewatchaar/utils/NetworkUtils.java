/*
 * Classifies the device's current connection as none, Wi-Fi or mobile through ConnectivityManager
 * and returns one of three int codes.
 */
package com.lanrano.restylewatchaar.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    public static int NETWORK_NONE = 0;
    public static int NETWORK_WIFI = 1;
    public static int NETWORK_MOBILE = 2;

    /**
     * 检测网络类型
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // With no active network, or one not available, the method returns NETWORK_NONE before any
        // per-type query.
        if (networkInfo == null || !networkInfo.isAvailable()) { // 当前网络不可用
            return NETWORK_NONE;
        }
        // Wi-Fi is checked first, so when both Wi-Fi and mobile report CONNECTED the result is
        // NETWORK_WIFI.
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
            return NETWORK_WIFI;
        }
        info = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {// 当前外网网络可用
            return NETWORK_MOBILE;
        }
        // An active connection of any other type falls through to NETWORK_NONE.
        return NETWORK_NONE;
    }
}
