/*
 * Marks a notice read when its page is selected in the notice pager, both on the dialog's copy and
 * through NoticeManager. The other pager callbacks only log.
 */
package com.evletix.fwatch.talk.notice;

import android.support.v4.view.ViewPager;
import android.util.Log;

import com.evletix.fwatch.data.NoticeData;

public final class NoticePageChangeListener implements ViewPager.OnPageChangeListener {
    final NoticeDialog dialog;

    public NoticePageChangeListener(NoticeDialog paramNoticeDialog) {
        this.dialog = paramNoticeDialog;
    }

    public final void onPageScrollStateChanged(int paramInt) {
        Log.i("Mirek", "onPageScrollStateChanged");
    }

    public final void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
        Log.i("Mirek", "onPageScrolled position is " + paramInt1);
    }

    public final void onPageSelected(int paramInt) {
        Log.i("Mirek", "onPageSelected position is " + paramInt);
        NoticeManager manager = NoticeManager.getInstance();
        Log.i("Mirek", "mNoticeList = " + this.dialog.notices.size());
        // The position indexes dialog.notices directly, which matches the pages because they were
        // built from notices in order.
        NoticeData data = this.dialog.notices.get(paramInt);
        data.setFlag(1);
        manager.markRead(data);
        Log.i("Mirek", String.valueOf(manager.countUnread()));
    }
}
