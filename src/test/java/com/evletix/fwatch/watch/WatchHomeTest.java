/*
 * Covers the home screen with two bound watches. It checks the selected watch's place line and the
 * switch of the current watch, which is kept in per-user preferences. It then opens every grid
 * entry, and finally pull-to-refresh picks up a third watch bound on the backend. Entries are
 * found by walking the ViewPager's view tree for GridViews and clicking each adapter position in
 * turn. The Intent each click starts is recorded, so the expected list follows page order, then
 * position order.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.CourseActivity;
import com.evletix.fwatch.activity.HabitTaskActivity;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftStudyActivity;
import com.evletix.fwatch.activity.WatchContactsActivity;
import com.evletix.fwatch.activity.WatchListenActivity;
import com.evletix.fwatch.activity.WatchWifiActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;
import com.lanrano.restylewatchaar.GiftUpActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The home screen with the bound watches, the chosen watch, its place, refreshing, the entries. */
@RunWith(RobolectricTestRunner.class)
public class WatchHomeTest {
    @Test
    public void homeShowsTheWatchesTheChosenOnesPlaceAndOpensEveryEntry() throws Exception {
        Phone.boot();
        BackendServer.bindWatch(DEMO, 20003, "爸爸");
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明", "小亮");

        TextView place = main.findViewById(R.id.tv_lbs_info);
        // The place line shows the first watch's place.
        Phone.waitUntil("小明's place", () -> "北京市·天安门广场".equals(place.getText().toString()));
        ((FancyCoverFlow) main.findViewById(R.id.fancyCoverFlow)).setSelection(1);
        // The preferences file is "u" plus DEMO and the key is curr_user_id; the default of 0
        // keeps the wait failing until 20003 is written.
        Phone.waitUntil("小亮 to be the current watch (kept for the next start)", () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("u" + DEMO, Context.MODE_PRIVATE).getInt("curr_user_id", 0) == 20003);

        // Watch 20003 must be in ChatManager before any entry is clicked.
        Phone.waitUntil("the watches in the address book", () -> ChatManager.getInstance().getFriendByUserId(20003) != null);
        List<String> opened = new ArrayList<>();
        for (GridView grid : grids(main.findViewById(R.id.viewPager), new ArrayList<>())) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                grid.performItemClick(null, i, grid.getAdapter().getItemId(i));
                Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // No Intent is recorded as null, an explicit one as its class name, and any other
                // as action plus data, e.g. "android.intent.action.CALL tel:13900000003" for the
                // call entry.
                opened.add(started == null ? null : started.getComponent() != null
                        ? started.getComponent().getClassName() : started.getAction() + " " + started.getData());
            }
        }
        // Ten entries are expected in order; an entry that starts nothing would leave a null and
        // fail the comparison.
        assertEquals(Arrays.asList(WatchContactsActivity.class.getName(), LbsActivity.class.getName(),
                ChatActivity.class.getName(), Intent.ACTION_CALL + " tel:13900000003", CourseActivity.class.getName(),
                WatchListenActivity.class.getName(), GiftUpActivity.class.getName(), SoftStudyActivity.class.getName(),
                HabitTaskActivity.class.getName(), WatchWifiActivity.class.getName()), opened);

        // The third watch is bound only on the backend, so the screen learns of it through the
        // refresh.
        BackendServer.bindWatch(DEMO, 20002, "妈妈");
        SwipeRefreshLayout pull = main.findViewById(R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        Screens.waitForWatches(main, "小明", "小亮", "小红");
    }

    /**
     * Depth first; a GridView is collected but not searched inside, and the same list is returned
     * so the call can be used as the loop source.
     */
    private static List<GridView> grids(View v, List<GridView> out) {
        if (v instanceof GridView) {
            out.add((GridView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                grids(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
