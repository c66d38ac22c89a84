// Stands in for the lite-http library: a request, its settings and its parser.
package com.litesuits.http.request;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.parser.DataParser;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethods;

import java.util.LinkedHashMap;

public abstract class AbstractRequest<T> {
    private final String uri;
    private HttpMethods method = HttpMethods.Get;
    private LinkedHashMap<String, String> headers;
    private HttpBody httpBody;
    private HttpListener<T> httpListener;
    private DataParser<T> dataParser;
    private volatile boolean cancelled;

    protected AbstractRequest(String uri) {
        this.uri = uri;
    }

    public abstract DataParser<T> createDataParser();

    @SuppressWarnings("unchecked")
    public <S extends AbstractRequest<T>> S setMethod(HttpMethods method) {
        this.method = method;
        return (S) this;
    }

    @SuppressWarnings("unchecked")
    public <S extends AbstractRequest<T>> S setHeaders(LinkedHashMap<String, String> headers) {
        this.headers = headers;
        return (S) this;
    }

    @SuppressWarnings("unchecked")
    public <S extends AbstractRequest<T>> S setHttpBody(HttpBody httpBody) {
        this.httpBody = httpBody;
        return (S) this;
    }

    // raw parameter: the project passes raw and differently typed listeners in chained calls
    @SuppressWarnings("unchecked")
    public <S extends AbstractRequest<T>> S setHttpListener(HttpListener httpListener) {
        this.httpListener = httpListener;
        return (S) this;
    }

    public String getUri() {
        return uri;
    }

    public HttpMethods getMethod() {
        return method;
    }

    public LinkedHashMap<String, String> getHeaders() {
        return headers;
    }

    public HttpBody getHttpBody() {
        return httpBody;
    }

    public HttpListener<T> getHttpListener() {
        return httpListener;
    }

    @SuppressWarnings("unchecked")
    public synchronized <D extends DataParser<T>> D getDataParser() {
        if (dataParser == null) {
            dataParser = createDataParser();
        }
        return (D) dataParser;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String toString() {
        return method + " " + uri;
    }
}
