// Stands in for the lite-http library: runs requests over HttpURLConnection, callbacks on the main thread.
package com.litesuits.http;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.litesuits.http.data.HttpStatus;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.exception.HttpClientException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.exception.HttpNetException;
import com.litesuits.http.exception.HttpServerException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class UrlConnectionClient extends LiteHttp {
    private static final String TAG = "LiteHttp";

    private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "lite-http");
            t.setDaemon(true);
            return t;
        }
    });

    UrlConnectionClient(HttpConfig config) {
        super(config);
    }

    @Override
    public <T> void executeAsync(final AbstractRequest<T> request) {
        final HttpListener<T> listener = request.getHttpListener();
        final Handler handler = new Handler(Looper.getMainLooper());
        if (listener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onStart(request);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!request.isCancelled()) {
                            listener.onStart(request);
                        }
                    }
                });
            }
        }
        inFlight.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final ResponseImpl<T> response = new ResponseImpl<T>(request);
                T data = null;
                HttpException error = null;
                try {
                    data = perform(request, response);
                } catch (HttpException e) {
                    error = e;
                }
                if (listener == null) {
                    inFlight.decrementAndGet();
                    return;
                }
                final T result = data;
                final HttpException failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // a cancelled request gets no further callback
                            if (request.isCancelled()) {
                                return;
                            }
                            if (failure == null) {
                                listener.onSuccess(result, response);
                            } else {
                                listener.onFailure(failure, response);
                            }
                            listener.onEnd(response);
                        } finally {
                            inFlight.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    private <T> T perform(AbstractRequest<T> request, ResponseImpl<T> response) throws HttpException {
        String body;
        for (int attempt = 0; ; attempt++) {
            if (request.isCancelled()) {
                return null;
            }
            try {
                body = connect(request, response);
                break;
            } catch (IOException e) {
                if (attempt >= config.defaultMaxRetryTimes || request.isCancelled()) {
                    throw new HttpNetException(e);
                }
            } catch (RuntimeException e) {
                throw new HttpClientException(e);
            }
        }
        if (!response.isConnectSuccess()) {
            throw new HttpServerException(response.status);
        }
        try {
            return request.getDataParser().parse(body);
        } catch (Exception e) {
            throw new HttpClientException(e);
        }
    }

    private String connect(AbstractRequest<?> request, ResponseImpl<?> response) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUri()).openConnection();
        try {
            conn.setConnectTimeout(config.connectTimeout);
            conn.setReadTimeout(config.socketTimeout);
            conn.setUseCaches(false);
            conn.setRequestMethod(request.getMethod().name().toUpperCase(Locale.ROOT));
            if (config.userAgent != null) {
                conn.setRequestProperty("User-Agent", config.userAgent);
            }
            HttpBody body = request.getMethod() == HttpMethods.Post ? request.getHttpBody() : null;
            if (body != null && body.contentType != null) {
                conn.setRequestProperty("Content-Type", body.contentType);
            }
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> e : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes();
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                out.write(bytes);
                out.close();
            }

            int code = conn.getResponseCode();
            response.status = new HttpStatus(code, conn.getResponseMessage());
            List<NameValuePair> headers = new ArrayList<NameValuePair>();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                if (e.getKey() != null) {
                    for (String value : e.getValue()) {
                        headers.add(new NameValuePair(e.getKey(), value));
                    }
                }
            }
            response.headers = headers.toArray(new NameValuePair[0]);

            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), charsetOf(conn.getContentType()));
        } finally {
            conn.disconnect();
        }
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.ROOT).startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring(8).trim().replace("\"", ""));
                    } catch (RuntimeException ignored) {
                        // unknown charset: fall back to UTF-8
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    private static final class ResponseImpl<T> implements Response<T> {
        private final AbstractRequest<T> request;
        volatile HttpStatus status;
        volatile NameValuePair[] headers = new NameValuePair[0];

        ResponseImpl(AbstractRequest<T> request) {
            this.request = request;
        }

        @Override
        public NameValuePair[] getHeaders() {
            return headers;
        }

        @Override
        public HttpStatus getHttpStatus() {
            return status;
        }

        @Override
        public boolean isConnectSuccess() {
            return status != null && status.getCode() >= 200 && status.getCode() < 300;
        }

        @Override
        public void printInfo() {
            Log.i(TAG, toString());
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R extends AbstractRequest<T>> R getRequest() {
            return (R) request;
        }

        @Override
        public String toString() {
            return "Response{request=" + request + ", status=" + status + ", headers=" + Arrays.toString(headers)
                    + ", body=" + request.getDataParser().getRawString() + "}";
        }
    }
}
