/*
 * Shows the unread notices from NoticeManager as swipeable web pages in a ViewPager, with a circle
 * indicator below it and a close button. onCreate copies every notice whose flag is 0 into the
 * local list, and NoticePagerAdapter builds one WebView per page from that list, capped at
 * maxPages. A notice is marked read (flag set to 1 and passed to markRead) when its page is
 * selected. The first notice is marked read up front, because the initially shown page gets no
 * onPageSelected call.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.fwatch.data.NoticeData;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.notice.NoticeManager;

import java.util.ArrayList;
import java.util.List;

public class NoticePopupActivity extends BaseActivity{
    /**
     * Snapshot of the notices that were unread when the activity was created. The pager's
     * positions index straight into this list.
     */
    List<NoticeData> notices;
    private PagerAdapter adapter;
    private ViewPager viewPager;
    /**
     * Caps the page count. It is also used as the offscreen limit, so every page stays attached
     * and its WebView is not rebuilt or reloaded when swiping back.
     */
    private int maxPages = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_popup);
        Intent intent = getIntent();
        
        notices = new ArrayList<NoticeData>();
        // With no unread notices, the list stays empty and the pager shows zero pages.
        for (NoticeData data : NoticeManager.getInstance().notices) {
            if (data.getFlag() == 0) {
                notices.add(data);
                // Only the first unread notice is marked here. It is page 0, which is visible
                // without any page selection event.
                if (notices.size() == 1) {
                    data.setFlag(1);
                    NoticeManager.getInstance().markRead(data);
                }
            }
        }

        viewPager = (ViewPager) findViewById(R.id.vp_web);
        viewPager.setOffscreenPageLimit(maxPages);
        ImageView closeView = (ImageView) findViewById(R.id.iv_notice_close);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // The exit animation is applied right after finish() so the popup slides out
                // instead of using the default transition.
                overridePendingTransition(0, R.anim.push_up_out);
            }
        });
        adapter = new NoticePagerAdapter();
        viewPager.setAdapter(adapter);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);
        indicator.setFillColor(getResources().getColor(R.color.titlebg));
        indicator.setPageColor(0xFF888888);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                Log.i("Alex", "onPageSelected position is " + index);
                NoticeManager manager = NoticeManager.getInstance();
                // index is always below getCount, so it is inside the list even when there are
                // more than maxPages notices. With 7 unread notices, only the first 5 can ever be
                // shown and marked read.
                NoticeData data = notices.get(index);
                data.setFlag(1);
                manager.markRead(data);
                Log.i("Alex", String.valueOf(manager.countUnread()));
            }
            
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                Log.i("Alex", "onPageScrolled position is " + position);
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                Log.i("Alex", "onPageScrollStateChanged");
            }
        });
    }
    
    private final class NoticePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            int size = notices.size();
            // For example, 3 notices give 3 pages, and 8 notices give 5.
            return size > maxPages ? maxPages : size;
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // The page key returned by instantiateItem is the WebView itself, so identity
            // comparison is enough.
            return arg0 == arg1;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WebView webview = new WebView(NoticePopupActivity.this);
            webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webview.getSettings().setJavaScriptEnabled(true);
            webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webview.setWebViewClient(new WebViewClient() {
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Followed links load inside this same WebView instead of leaving the app.
                    // Returning true tells WebView the navigation was handled.
                    view.loadUrl(url);
                    return true;
                }
                
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // Each page load opens the shared progress dialog, and onPageFinished closes
                    // it. Pages created offscreen also trigger this.
                    showProgressDialog();
                }
                
                @Override
                public void onPageFinished(WebView view, String url) {
                    hideProgressDialog();
                }
            });
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                // Forces software rendering for this WebView on API 19 and above.
                webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webview.loadUrl(notices.get(position).getUrl());
            container.addView(webview);
            return webview;
        }
        
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pairs with addView in instantiateItem. The WebView is only detached here, not
            // destroyed.
            container.removeView((View) object);
        }
    }

}
