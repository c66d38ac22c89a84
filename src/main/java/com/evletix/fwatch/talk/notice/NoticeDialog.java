/*
 * Shows server notices as pages of WebViews inside a popup. NoticeCallback receives the bulletin
 * list, replaces notices, builds up to maxPages WebViews, and shows the popup once every page has
 * loaded. It then marks the first notice read, stores notices from the last 90 days through
 * NoticeManager's database, and saves the newest notice time. notices, adapter and popup are not
 * set in this class and must be assigned before the callback runs.
 */
package com.evletix.fwatch.talk.notice;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.NoticeData;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class NoticeDialog extends Dialog {
    /**
     * Set to null by DismissClickListener on dismissal, which also stops the load callback from
     * showing it again.
     */
    public PopupWindow popup;
    public PagerAdapter adapter;
    public List<NoticeData> notices;
    /**
     * Prebuilt pages indexed by pager position. The adapter reuses these views instead of creating
     * new ones.
     */
    private List<WebView> webViews;
    private int maxPages;
    public ViewPager pager;
    /**
     * Counts onPageFinished calls across all pages, and the popup appears when the count reaches
     * the page count.
     */
    int loadedCount;

    public NoticeDialog(Context paramContext) {
        super(paramContext);
        this.webViews = new ArrayList();
        this.maxPages = 5;
        this.loadedCount = 0;
    }

    /**
     * Caps the page count at maxPages. For example, 8 notices give 5 pages and 3 notices give 3.
     */
    final int getShowPageCount() {
        int i = this.notices.size();
        if (i > this.maxPages)
            i = this.maxPages;
        return i;
    }

    public final void create() {
    }

    public final class NoticePagerAdapter extends PagerAdapter {
        public final void destroyItem(ViewGroup paramViewGroup, int paramInt, Object paramObject) {
            View item = (View) paramObject;
            // The view leaves the container but stays in webViews, so instantiateItem can add it
            // back later.
            paramViewGroup.removeView(item);
        }

        public final int getCount() {
            return NoticeDialog.this.getShowPageCount();
        }

        public final Object instantiateItem(ViewGroup paramViewGroup, int paramInt) {
            View webView = NoticeDialog.this.webViews.get(paramInt);
            paramViewGroup.addView(webView);
            return webView;
        }

        public final boolean isViewFromObject(View paramView, Object paramObject) {
            // The page object is the WebView itself, so identity comparison is enough.
            return paramView == paramObject;
        }
    }

    public final class NoticeCallback extends AccountErrorListener {
        public final void onFailure(HttpException exception, Response response) {
            super.onFailure(exception, response);
        }

        public final void onSuccess(Object t, Response response) {
            NoticeRsp localNoticeRsp = (NoticeRsp) t;
            super.onSuccess(localNoticeRsp, response);
            // A result above zero counts as success, and anything else leaves the dialog
            // unchanged.
            if ((localNoticeRsp != null) && (localNoticeRsp.getResult().intValue() > 0)) {
                List<NoticeData> localList = localNoticeRsp.getBulleinList();
                // An empty or missing list keeps the current notices and pages.
                if ((localList != null) && (localList.size() != 0)) {
                    // The list's contents are replaced in place, so code reading dialog.notices,
                    // such as NoticePageChangeListener, sees the new data.
                    NoticeDialog.this.notices.clear();
                    NoticeDialog.this.notices.addAll(localList);
                    try {
                        Logger.logInfo("Mirek1", "getShowPage = " + NoticeDialog.this.getShowPageCount());
                        for (int i = 0; i < NoticeDialog.this.getShowPageCount(); i++) {
                            Activity localActivity = ActivityStack.getInstance().getTopActivity();
                            WebView localWebView = new WebView(localActivity);
                            // -1 is MATCH_PARENT, so each page fills the pager.
                            localWebView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
                            localWebView.getSettings().setJavaScriptEnabled(true);
                            localWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                            localWebView.setWebViewClient(new WebViewClient() {
                                public final void onPageFinished(WebView webView, String s) {
                                    NoticeDialog.this.loadedCount++;
                                    // With 5 pages, the fifth finished load shows the popup.
                                    // Failures while showing are swallowed, and the first notice
                                    // is marked read either way.
                                    if (NoticeDialog.this.loadedCount == NoticeDialog.this.getShowPageCount()) {
                                        try {
                                            if ((NoticeDialog.this.popup != null) && (!NoticeDialog.this.popup.isShowing())) {
                                                NoticeDialog.this.popup.setAnimationStyle(R.style.dialog_anim);
                                                PopupWindow localPopupWindow = NoticeDialog.this.popup;
                                                Activity localActivity = ActivityStack.getInstance()
                                                        .getTopActivity();
                                                // 17 is Gravity.CENTER, so the popup is centred over
                                                // the top activity's window.
                                                localPopupWindow.showAtLocation(localActivity.getWindow()
                                                        .getDecorView(), 17, 0, 0);
                                                NoticeDialog.this.popup.setFocusable(true);
                                            }
                                        } catch (Exception e) {

                                        }
                                        // Page 0 is the one shown first, so it is marked read
                                        // here. Later pages are marked by NoticePageChangeListener
                                        // when selected.
                                        NoticeDialog.this.notices.get(0).setFlag(1);
                                        NoticeManager.getInstance().markRead(NoticeDialog.this.notices.get(0));
                                    }
                                }

                                public final void onPageStarted(WebView paramWebView, String paramString,
                                                                Bitmap paramBitmap) {
                                }

                                // Links open inside the same WebView rather than in another app.
                                public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString) {
                                    paramWebView.loadUrl(paramString);
                                    return true;
                                }
                            });
                            if (Build.VERSION.SDK_INT >= 19) {
                                // 1 is LAYER_TYPE_SOFTWARE, applied from API 19 up.
                                localWebView.setLayerType(1, null);
                            }
                            localWebView.loadUrl(NoticeDialog.this.notices.get(i).getUrl());
                            NoticeDialog.this.webViews.add(localWebView);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    // Called after all pages are appended, so the pager picks up the new count.
                    NoticeDialog.this.adapter.notifyDataSetChanged();

                    NoticeManager manager = NoticeManager.getInstance();
                    // noticeList aliases manager.notices, so the inserts below also feed the sort
                    // and time update.
                    List<NoticeData> noticeList = manager.notices;
                    for (NoticeData newN : NoticeDialog.this.notices) { //新的notice
                        if (manager.notices != null) {
                            int curTime = (int) (System.currentTimeMillis()/1000);
                            // Times are in seconds: 7776000 is 90 × 86400.
                            if(curTime - newN.getTime() < 7776000L){ //只保留90天内数据
                                ContentValues values = new ContentValues();
                                values.put("title", newN.getTipsHeading());
                                values.put("body", newN.getTipsBody());
                                values.put("times", Long.valueOf(newN.getTime()));
                                values.put("flag", Integer.valueOf(newN.getFlag()));
                                values.put("url", newN.getUrl());
                                // insert returns -1 when the row is rejected, for example a url
                                // already stored, so only notices new to the database join the
                                // in-memory list.
                                if (manager.dbHelper.db.insert("Notice", null, values) >= 0L) {
                                    manager.notices.add(newN);
                                }
                            }
                        }
                    }

                    // Nothing is stored when the manager holds no notices at all, and lastTime
                    // stays as it was.
                    if (noticeList == null || noticeList.isEmpty()) {
                        return;
                    }
                    // Newest first, so index 0 holds the latest time.
                    Collections.sort(noticeList, new Comparator() {
                        @Override
                        public int compare(Object t1, Object t2) {
                            NoticeData n1 = (NoticeData) t1;
                            NoticeData n2 = (NoticeData) t2;
                            long time1 = n1.getTime();
                            long time2 = n2.getTime();
                            if (time1 > time2) {
                                return -1;
                            } else if (time1 < time2) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    long newTime = noticeList.get(0).getTime();
                    // lastTime only moves forward and is persisted under a key that includes the
                    // user id.
                    if (manager.lastTime < newTime) {
                        manager.lastTime = newTime;
                        PrefsHelper.getPrefs(FWApplication.getAppContext()).putLong("notice_last_time" + UserManager.getInstance().userId,
                                manager.lastTime);
                    }
                }
            }
        }
    }

}
