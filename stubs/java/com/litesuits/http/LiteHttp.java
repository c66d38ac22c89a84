// Stands in for the lite-http library: the client that runs requests.
package com.litesuits.http;

import com.litesuits.http.request.AbstractRequest;

public abstract class LiteHttp {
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
}
