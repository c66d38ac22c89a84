/*
 * Shows the page named by the "url" intent extra in a WebView with JavaScript enabled. The client
 * loads every followed link in the same WebView by returning true from shouldOverrideUrlLoading.
 * It shows the progress dialog when a page starts and hides it when the page finishes.
 */
package com.evletix.fwatch.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evletix.fwatch.rs.R;

public class NoticeDetailActivity extends BaseActivity {
	private String url;
	private WebView webView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		// Without an intent or the extra, url stays null and is passed to loadUrl as is.
		if (in != null) {
			url = in.getStringExtra("url");
		}
		setTitleBar(R.string.software_tip);
		webView = (WebView) findViewById(R.id.help);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public final boolean shouldOverrideUrlLoading(WebView arg0, String arg1) {
				arg0.loadUrl(arg1);
				return true;
			}

			@Override
			public final void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("Rolan", "onPageStarted");
				showProgressDialog();
			}

			@Override
			public final void onPageFinished(WebView view, String url) {
				Log.i("Rolan", "onPageFinished");
				hideProgressDialog();
			}

		});
		// Uses software rendering for the WebView on KitKat and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.loadUrl(url);
	}
}
