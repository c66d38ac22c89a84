/*
 * Checks the unread-notice popup on the home screen, the notice list on the account tab and a
 * notice's web page. Giving the home screen window focus leads to the popup, and WebEngine exposes
 * the HTML that the WebViews loaded. The icon helper tells the read and unread states apart, both
 * after the popup has been seen and after a notice is opened.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.NoticeActivity;
import com.evletix.fwatch.activity.NoticeDetailActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The operator's notices: the popup of unread ones on the home screen, the list, a notice's page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class NoticeTest {

    private static int icon(ListView list, int row) {
        // Builds a fresh row from the adapter each time, so it shows the adapter's current data
        // rather than an old view.
        View item = list.getAdapter().getView(row, null, list);
        return shadowOf(((ImageView) item.findViewById(R.id.tips_icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void unreadNoticesPopUpThenListAndPage() throws Exception {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        // The popup is awaited after the home screen is given window focus.
        Phone.screen(main).windowFocusChanged(true);
        Phone.waitUntil("the notice popup", () -> shadowOf(main.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        ViewPager pages = popup.getContentView().findViewById(R.id.vp_web);
        assertEquals(3, pages.getAdapter().getCount());
        assertTrue(WebEngine.page((WebView) pages.getChildAt(0)).contains("新版本上线"));
        popup.getContentView().findViewById(R.id.iv_notice_close).performClick();
        assertTrue(!popup.isShowing());

        main.findViewById(R.id.main_tab_account).performClick();
        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 4, 4); // 软件公告
        NoticeActivity notices = Phone.next(NoticeActivity.class);
        ListView list = notices.findViewById(R.id.lv_tips);
        // only notices of the last 90 days are kept; the one shown in the popup is read
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 was read through the popup, and row 1 not yet.
        assertEquals(R.drawable.notice_read, icon(list, 0));
        assertEquals(R.drawable.notice_unread, icon(list, 1));

        list.performItemClick(null, 1, 1);
        NoticeDetailActivity detail = Phone.next(NoticeDetailActivity.class);
        WebView page = detail.findViewById(R.id.help);
        Phone.waitUntil("the notice's page", () -> WebEngine.page(page) != null);
        assertTrue(WebEngine.page(page).contains("维护期间手表定位和聊天将暂停"));
        // Opening row 1 marks it read, and a freshly built row now shows the read icon.
        assertEquals(R.drawable.notice_read, icon(list, 1));
    }
}
