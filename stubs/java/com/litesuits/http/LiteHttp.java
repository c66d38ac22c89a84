// Stands in for the lite-http library: the client that runs requests.
package com.litesuits.http;

import com.litesuits.http.request.AbstractRequest;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class LiteHttp {
    /** Requests handed to executeAsync whose answer has not reached their listener yet. */
    static final AtomicInteger inFlight = new AtomicInteger();

    protected final HttpConfig config;

    protected LiteHttp(HttpConfig config) {
        this.config = config;
    }

    public static LiteHttp newApacheHttpClient(HttpConfig config) {
        return new UrlConnectionClient(config);
    }

    public abstract <T> void executeAsync(AbstractRequest<T> request);

    public final HttpConfig getConfig() {
        return config;
    }

    /** How many requests still wait for their answer (the test host lets none outlive its test). */
    public static int requestsInFlight() {
        return inFlight.get();
    }
}
