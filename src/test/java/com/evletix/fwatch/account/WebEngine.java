package com.evletix.fwatch.account;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web engine's part, which Robolectric's WebView lacks (use with @Config(shadows = WebEngine.class)):
 * an http(s) URL given to loadUrl is fetched in the background as a browser would, then the page's
 * client hears that it started and finished loading (or that it failed).
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    @RealObject
    private WebView view;
    private volatile String page;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        if (!url.startsWith("http")) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String body = null;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                if (c.getResponseCode() == 200) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        in.transferTo(out);
                    }
                    body = out.toString(StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                // no page: reported as an error below
            }
            String loaded = body;
            main.post(() -> {
                WebViewClient client = getWebViewClient();
                page = loaded;
                if (client == null) {
                    return;
                }
                client.onPageStarted(view, url, null);
                if (loaded == null) {
                    client.onReceivedError(view, -2, "not found", url);
                }
                client.onPageFinished(view, url);
            });
        }).start();
    }

    /** The page the WebView shows, or null while none has loaded. */
    static String page(WebView view) {
        return ((WebEngine) Shadow.extract(view)).page;
    }
}
