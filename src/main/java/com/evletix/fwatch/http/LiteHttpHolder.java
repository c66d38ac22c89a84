/*
 * Holds one lazily created LiteHttp client, built on the Apache HTTP stack with the application
 * context, on which the request helpers queue their calls.
 */
package com.evletix.fwatch.http;

import android.content.Context;

import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.evletix.fwatch.FWApplication;

public final class LiteHttpHolder
{
    public static LiteHttp client;
    public static LiteHttp primaryClient;
    public static LiteHttp secondaryClient;

    public static LiteHttp getClient()
    {
        if (client == null)
        {
            Context context = FWApplication.getAppContext();
            if (client == null)
            {
                // Debugging is off, network detection and statistics are on, both timeout values
                // are 30000 ms, and requests retry up to two times by default; later calls reuse
                // this instance.
                client = LiteHttp.newApacheHttpClient(new HttpConfig(context).setDebugged(false)
                        .setDetectNetwork(true).setDoStatistics(true).setUserAgent("Mozilla/5.0 (...)")
                        .setTimeOut(30000, 30000).setDefaultMaxRetryTimes(2));
            }
            else
            {
                client.getConfig()
                        .setDebugged(false)
                        .setDetectNetwork(true)
                        .setDoStatistics(true)
                        .setUserAgent("Mozilla/5.0 (...)")
                        .setTimeOut(30000, 30000)
                        .setDefaultMaxRetryTimes(2);
            }
        }
        return client;
    }
}
