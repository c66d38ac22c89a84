/*
 * Shows a web page in a WebView with JavaScript enabled, loading the URL from the migu_url extra
 * and keeping every followed link inside the same view. The nested client shows the progress
 * dialog when a page starts and hides it when the page finishes. The back key steps back through
 * the WebView history before leaving the activity.
 */
package com.evletix.fwatch.activity;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evletix.fwatch.rs.R;

public class MiguActivity extends BaseActivity {
    private WebView webView;
    private String url;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_help;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("migu_url");
        setTitleBar(R.string.migu_fiction);
        webView = (WebView) findViewById(R.id.help);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new MiguWebViewClient(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only while the WebView has history; otherwise the default handling
        // closes the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView.canGoBack())) {
            webView.goBack(); //goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    static final class MiguWebViewClient extends WebViewClient {
        final MiguActivity activity;

        MiguWebViewClient(MiguActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing it to another browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            activity.showProgressDialog();
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            activity.hideProgressDialog();
        }
    }
}
