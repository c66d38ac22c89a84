/*
 * Adds, changes and deletes one Wi-Fi network for the watch through the Wi-Fi list, opened from
 * position 3 of the home grid's second page. The add/change screen is started for a result. edit
 * builds it from the pending request Intent, fills it in and taps a button. It then feeds the
 * screen's result code and Intent back into the list screen, as the system would.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.WatchAddWifiActivity;
import com.evletix.fwatch.activity.WatchWifiActivity;
import com.evletix.fwatch.rs.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The watch's Wi-Fi networks, added, changed and deleted from the home screen's Wi-Fi entry. */
@RunWith(RobolectricTestRunner.class)
public class WatchWifiTest {
    @Test
    public void networksAreAddedChangedAndDeleted() {
        Phone.boot();
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明");
        GridView second = (GridView) ((android.view.ViewGroup) main.findViewById(R.id.viewPager)).getChildAt(1);
        second.performItemClick(null, 3, R.string.wifi);
        WatchWifiActivity wifi = Phone.next(WatchWifiActivity.class);
        ListView list = wifi.findViewById(R.id.lv_wifi);
        // While no network is listed, the empty view shows exactly one text.
        Phone.waitUntil("the empty list", () -> Phone.texts(wifi.findViewById(R.id.tv_empty)).size() == 1);

        wifi.findViewById(R.id.btn_text).performClick();
        // btn_text on the list opens the add screen; tv_add there saves the name and password.
        edit(wifi, "家里的网络", "12345678", R.id.tv_add);
        // The single row must show just the name and "已同步" (synced).
        Phone.waitUntil("the new network", () -> Phone.texts(list).equals(Arrays.asList("家里的网络", "已同步")));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping the row opens the change screen; a null name keeps the one already filled in,
        // and the check below makes sure it was filled.
        WatchAddWifiActivity change = edit(wifi, null, "87654321", R.id.tv_add);
        assertEquals("家里的网络", ((EditText) change.findViewById(R.id.et_name)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        // This time btn_text is tapped on the edit screen, after which the list must be empty.
        edit(wifi, null, null, R.id.btn_text);
        Phone.waitUntil("the list empty again", () -> Phone.texts(list).equals(Collections.emptyList()));
    }

    /** The add/change screen opened from the list: types (when given), taps, and hands its result back. */
    private static WatchAddWifiActivity edit(WatchWifiActivity wifi, String ssid, String password, int buttonId) {
        // The list's pending request is consumed, so edit must follow the tap that started the
        // screen.
        ShadowActivity.IntentForResult request = shadowOf(wifi).getNextStartedActivityForResult();
        // The screen is built from the request's own Intent, so it receives the extras the list
        // put in; setup takes it through to resumed.
        WatchAddWifiActivity add = Robolectric.buildActivity(WatchAddWifiActivity.class, request.intent).setup().get();
        if (ssid != null) {
            ((EditText) add.findViewById(R.id.et_name)).setText(ssid);
        }
        if (password != null) {
            ((EditText) add.findViewById(R.id.et_psd)).setText(password);
        }
        add.findViewById(buttonId).performClick();
        Phone.waitUntil("the change saved", add::isFinishing);
        // The result code and Intent recorded on the finished screen are handed to the list as its
        // activity result.
        shadowOf(wifi).receiveResult(request.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        return add;
    }
}
