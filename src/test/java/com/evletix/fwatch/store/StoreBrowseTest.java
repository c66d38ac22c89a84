/*
 * Three scenarios over the store tab, each starting from a fresh boot, a reset backend and the
 * same login, then reaching screens by tapping and waiting. The first checks the banners and
 * subject pages, and that scrolling to the bottom grows the recommend groups from two to five. The
 * second walks grid subjects down to an app's details, the screenshot pager, a web page subject
 * and a subject kind the app refuses. The third searches by tag, by typed keyword and with no
 * result. tapCell serves the grid steps.
 */
package com.evletix.fwatch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ImagePagerActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SearchAppActivity;
import com.evletix.fwatch.activity.SoftDetailActivity;
import com.evletix.fwatch.activity.SoftGridActicity;
import com.evletix.fwatch.activity.SoftListActivity;
import com.evletix.fwatch.activity.ZMBookActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.SlideViewAd;
import com.evletix.fwatch.view.SlideViewSub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.util.Arrays;
import java.util.List;

/** The store tab, the subject screens and the search. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {

    @Test
    public void storeHomeShowsBannersSubjectsAndMoreRecommendGroups() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        main.findViewById(R.id.main_tab_soft).performClick();
        SlideViewAd banners = main.findViewById(R.id.slide_view_ad);
        SlideViewSub subjects = main.findViewById(R.id.slide_view_sub);
        ExpandableListView recommend = main.findViewById(R.id.listview_recommend);
        // Three banners and two subject pages are what the reset backend is expected to serve;
        // waiting for both ensures the pages exist before one is read.
        Phone.waitUntil("the banners and subject pages", () -> banners.getChildCount() == 3 && subjects.getChildCount() == 2);
        Phone.waitUntil("the first recommend groups", () -> recommend.getExpandableListAdapter() != null
                && recommend.getExpandableListAdapter().getGroupCount() == 2);
        assertTrue(Phone.texts(recommend).contains("热门儿歌"));

        ScrollView scroll = main.findViewById(R.id.scroll_view_soft);
        // Scrolling by the content's full measured height reaches the bottom, which is what the
        // later wait expects to trigger loading the remaining groups.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight());
        Phone.waitUntil("the rest of the recommend groups", () -> recommend.getExpandableListAdapter().getGroupCount() == 5);

        // a subject of the list kind opens the list screen with that subject's apps
        GridView firstPage = (GridView) subjects.getChildAt(0);
        // Position 1 of the first page is a list-kind subject; getView builds the cell so its
        // click handler can run without layout.
        firstPage.getAdapter().getView(1, null, firstPage).performClick();
        SoftListActivity list = Phone.next(SoftListActivity.class);
        ListView apps = list.findViewById(R.id.listview_soft);
        // The adapter can be non-empty before the data arrives, so the wait also looks for a known
        // app name.
        Phone.waitUntil("the subject's apps", () -> apps.getAdapter().getCount() > 0 && Phone.texts(apps).contains("儿歌大合集"));
        assertTrue(Phone.texts(apps).containsAll(Arrays.asList("小星星", "两只老虎", "300学习币")));
    }

    @Test
    public void subjectGridsLeadToAnAppsDetails() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        // openSubject already taps the store tab and waits for the subject pages, so the slide
        // view can be read right away.
        Shop.openSubject(main, 6); // 精品专辑, a grid of subjects
        SlideViewSub subjects = main.findViewById(R.id.slide_view_sub);

        SoftGridActicity albums = Phone.next(SoftGridActicity.class);
        GridView albumGrid = albums.findViewById(R.id.gridview_subject);
        Phone.waitUntil("the album's subjects", () -> albumGrid.getAdapter() != null && albumGrid.getAdapter().getCount() == 5);
        tapCell(albumGrid, 1); // 识字卡片, a grid of apps
        SoftGridActicity cards = Phone.next(SoftGridActicity.class);
        GridView cardGrid = cards.findViewById(R.id.gridview_subject);
        // This subject holds exactly one app, the one whose details are checked next.
        Phone.waitUntil("the subject's apps", () -> cardGrid.getAdapter() != null && cardGrid.getAdapter().getCount() == 1);
        tapCell(cardGrid, 0);

        SoftDetailActivity detail = Phone.next(SoftDetailActivity.class);
        List<String> texts = Phone.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("识字卡片", "免费", "看图认字，点一点听读音",
                "版本：1.0", "开发者：示例教育")));
        LinearLayout shots = detail.findViewById(R.id.ll_screenshot_mobile);
        // Two screenshots; tapping the second opens the pager at index 1, so the indicator reads
        // 2/2.
        assertEquals(2, shots.getChildCount());
        shots.getChildAt(1).performClick();
        ImagePagerActivity pager = Phone.next(ImagePagerActivity.class);
        assertEquals("2/2", ((TextView) pager.findViewById(R.id.tv_indicator)).getText().toString());
        // after leaving the screen briefly, a tap on the picture still closes it
        ImageView shot = pager.findViewById(R.id.iv_app_screen_shot);
        Phone.waitUntil("the screenshot", () -> shot.getDrawable() != null);
        // Pause then resume stand for leaving the screen briefly; the tap that follows checks that
        // closing on tap still works afterwards.
        Phone.screen(pager).pause().resume();
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap rather than a drag; both share
        // the same downTime, as MotionEvent expects.
        shot.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shot.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        Phone.waitUntil("the tap to close the pictures", pager::isFinishing);

        // the web book town opens on its page
        tapCell(albumGrid, 4);
        ZMBookActivity town = Phone.next(ZMBookActivity.class);
        // The web subject hands its page address to the book screen in the url extra.
        assertEquals("http://manage.server.example:9032/h5/bookcity.html", town.getIntent().getStringExtra("url"));
        // a kind of subject this app does not know is refused
        GridView secondPage = (GridView) subjects.getChildAt(1);
        // The second page's first cell is of a kind the app does not handle: it answers with a
        // toast and opens no screen.
        secondPage.getAdapter().getView(0, null, secondPage).performClick();
        assertEquals("暂不支持该内容", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByKeywordTagAndNothingFound() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        main.findViewById(R.id.main_tab_soft).performClick();
        ((View) main.findViewById(R.id.scroll_view_soft).getParent()).findViewById(R.id.btn_icon).performClick();
        SearchAppActivity search = Phone.next(SearchAppActivity.class);
        ViewGroup tags = search.findViewById(R.id.flowlayout);
        Phone.waitUntil("the keyword tags", () -> tags.getChildCount() == 5);
        // The first tag's text is the keyword the search below is expected to use.
        assertEquals("儿歌", ((TextView) tags.getChildAt(0)).getText().toString());
        tags.getChildAt(0).performClick();
        TextView button = search.findViewById(R.id.btn_text);
        // Once a tag is chosen the title button is expected to read as the search action.
        assertEquals("搜索", button.getText().toString());
        button.performClick();
        ListView results = search.findViewById(R.id.listview_soft);
        Phone.waitUntil("the apps found", () -> results.getAdapter().getCount() > results.getFooterViewsCount());
        assertTrue(Phone.texts(results).contains("儿歌大合集"));

        EditText edit = search.findViewById(R.id.edit_search);
        edit.setText("恐龙");
        button.performClick();
        Phone.waitUntil("the empty answer", () -> "没有找到相关应用".equals(ShadowToast.getTextOfLatestToast()));
        // With nothing found only footer rows remain, so the item count equals the footer count.
        assertEquals(results.getFooterViewsCount(), results.getAdapter().getCount());
    }

    /**
     * Clicks the cell's image view, which carries the click handler, rather than the cell itself.
     */
    private static void tapCell(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.iv_subject).performClick();
    }
}
