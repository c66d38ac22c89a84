/*
 * Opens the study entry from the home screen and waits for the first tab to list the watch's two
 * apps. It enters edit mode, selects one app, confirms the delete in a popup, and checks the
 * result in two places. The list must shrink to one row, and the backend must list exactly the
 * remaining ids for watch 20001, in order.
 */
package com.evletix.fwatch.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftStudyActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.util.Arrays;

/** The apps installed on a watch: the two tabs, uninstalling those chosen. */
@RunWith(RobolectricTestRunner.class)
public class WatchAppsTest {

    @Test
    public void chosenAppsAreUninstalledFromTheWatch() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        // The entry grid is used only after the home screen shows the watch, so the entries act on
        // a loaded watch.
        Phone.waitUntil("the watch on the home screen", () -> Phone.texts(main.findViewById(R.id.fancyCoverFlow)).contains("小明"));
        GridView entries = (GridView) ((ViewGroup) main.findViewById(R.id.viewPager)).getChildAt(0);
        // Item click at position 7 of the first entry page, with the watch_study string id passed
        // as the row id.
        entries.performItemClick(null, 7, R.string.watch_study);
        SoftStudyActivity study = Phone.next(SoftStudyActivity.class);

        ViewGroup tabs = study.findViewById(R.id.pager);
        Phone.waitUntil("the tabs", () -> tabs.getChildCount() == 2);
        ListView content = tabs.getChildAt(0).findViewById(R.id.lv_list);
        Phone.waitUntil("the watch's apps", () -> content.getAdapter().getCount() == 2);
        // Shop.row renders the row through getView, so its texts can be read without layout.
        assertTrue(Phone.texts(Shop.row(content, "小星星")).contains("小星星"));
        TextView edit = study.findViewById(R.id.btn_text);
        assertEquals("编辑", edit.getText().toString());
        edit.performClick();
        // In edit mode a row click selects the app rather than opening it.
        Shop.row(content, "小星星").performClick(); // chosen
        study.findViewById(R.id.tv_delete).performClick();
        // The delete button shows a confirmation popup, the latest one the shadow application
        // recorded.
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        confirm.getContentView().findViewById(R.id.btn_ok).performClick();

        Phone.waitUntil("the uninstall", () -> "卸载成功".equals(ShadowToast.getTextOfLatestToast()));
        // The adapter count drops from two to one only after the uninstall toast has appeared.
        assertEquals(1, content.getAdapter().getCount());
        assertEquals(Arrays.asList("w1002", "s6001"), BackendServer.watchApps(20001));
    }
}
