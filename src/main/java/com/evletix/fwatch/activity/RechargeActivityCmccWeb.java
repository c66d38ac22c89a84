/*
 * Loads the URL passed in the "url" extra into a WebView, with JavaScript on and network images
 * allowed, reusing the help layout. Links followed from that page load in the same WebView. When
 * the extra is missing, nothing is loaded and no client is set.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evletix.fwatch.rs.R;

public class RechargeActivityCmccWeb extends BaseActivity {

    private WebView webView;

    @Override
    protected int getLayoutId() {
        // Shares the help screen's layout. The WebView is looked up by R.id.help.
        return R.layout.activity_help;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(R.string.title_cmweb);

        webView = (WebView) findViewById(R.id.help);
        WebSettings setting = webView.getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setBlockNetworkImage(false);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            // Forces software rendering for this WebView on API 19 and above.
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        if (url != null) {
            webView.loadUrl(url);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Keeps followed links inside this WebView. Returning true marks the
                    // navigation as handled.
                    view.loadUrl(url);
                    return true;
                }
            });
        }
    }

}
