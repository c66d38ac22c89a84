/*
 * Shows the help page in a WebView with JavaScript enabled and keeps every link inside the view.
 * Back navigation, from both the title bar and the hardware key, walks the page history before
 * closing the screen. onDestroy detaches the WebView and tears it down before the activity
 * finishes.
 */
package com.evletix.fwatch.activity;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evletix.fwatch.rs.R;

public class HelpActivity extends BaseActivity {

	private WebView webView;	

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}	

	@Override
	public void onBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBack();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.title_help);
		webView = (WebView) findViewById(R.id.help);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Loading the URL in the same view and returning true keeps navigation inside the WebView
		// instead of handing it to another app.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// The current time appended as r makes each request address distinct, so a cached copy is
		// not reused.
		webView.loadUrl("http://help.example:9060/smart/help/rs-2.0/help.htm?r=" + System.currentTimeMillis());
	}
	
	
	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The view is removed from its parent before destroy, so the hierarchy no longer holds
			// it.
			ViewParent parent = webView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(webView);
			}
			webView.stopLoading();
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(false);
			webView.clearHistory();
			webView.clearView();
			webView.removeAllViews();
			// Anything thrown by destroy is swallowed, so super.onDestroy still runs.
			try {
				webView.destroy();
				webView = null;
			} catch (Throwable e) {
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ifKeyDown = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();// 返回前一个页面
        } else {
            ifKeyDown = super.onKeyDown(keyCode, event);
        }
        return ifKeyDown;
    }
}
