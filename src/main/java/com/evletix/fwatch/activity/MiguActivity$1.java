package com.evletix.fwatch.activity;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class MiguActivity$1 extends WebViewClient {
    final MiguActivity activity;

    MiguActivity$1(MiguActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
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
