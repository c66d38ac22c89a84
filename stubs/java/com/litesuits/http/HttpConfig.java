// Stands in for the lite-http library: client settings. The replacement has no debug output,
// network check or statistics, so those three setters change nothing.
package com.litesuits.http;

import android.content.Context;

public class HttpConfig {
    protected String userAgent;
    protected int connectTimeout = 20000;
    protected int socketTimeout = 20000;
    protected int defaultMaxRetryTimes;

    public HttpConfig(Context context) {
    }

    public HttpConfig setDebugged(boolean debugged) {
        return this;
    }

    public HttpConfig setDetectNetwork(boolean detectNetwork) {
        return this;
    }

    public HttpConfig setDoStatistics(boolean doStatistics) {
        return this;
    }

    public HttpConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpConfig setTimeOut(int connectTimeout, int socketTimeout) {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        return this;
    }

    public HttpConfig setDefaultMaxRetryTimes(int defaultMaxRetryTimes) {
        this.defaultMaxRetryTimes = defaultMaxRetryTimes;
        return this;
    }
}
