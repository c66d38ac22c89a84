/*
 * Lazily builds one shared LiteHttp client backed by an Apache HTTP client. It is configured with
 * network detection, statistics, a fixed user agent, 30000 ms timeouts and two default retries.
 * Every later call returns that same instance.
 */
package com.lanrano.restylewatchaar.utils;

import android.content.Context;

import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;

public final class LiteHttpHolder {
    private static LiteHttp liteHttp;

    public static LiteHttp getLiteHttp(Context context) {
        if (liteHttp == null) {
            if (liteHttp == null) {
                // Only the Context passed on the first call builds the config; later calls ignore
                // their Context.
                HttpConfig config = new HttpConfig(context);
                config.setDebugged(false)
                        .setDetectNetwork(true)
                        .setDoStatistics(true)
                        .setUserAgent("Mozilla/5.0 (...)")
                        .setTimeOut(30000, 30000)
                        .setDefaultMaxRetryTimes(2);
                liteHttp = LiteHttp.newApacheHttpClient(config);
            } else {
                liteHttp.getConfig().setDebugged(false)
                        .setDetectNetwork(true)
                        .setDoStatistics(true)
                        .setUserAgent("Mozilla/5.0 (...)")
                        .setTimeOut(30000, 30000)
                        .setDefaultMaxRetryTimes(2);
            }
        }
        return liteHttp;
    }
}
