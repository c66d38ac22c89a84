/*
 * Opens the history of finished reward tasks from the habit screen and checks its paging. The
 * first page fills the adapter with 20 entries plus a footer row. Scrolling to the footer and
 * ending the scroll loads a second page of 3 more entries. The data is what the server holds for
 * the 13800000000 login.
 */
package com.evletix.fwatch.course;

import static org.junit.Assert.assertEquals;

import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.HabitTaskActivity;
import com.evletix.fwatch.activity.HistoryRewardActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The finished reward tasks, a page at a time. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRewardTest {
    @Test
    public void theNextPageLoadsAtTheListsEnd() {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        HabitTaskActivity habit = Screens.open(main, R.string.watch_habit, HabitTaskActivity.class);
        habit.findViewById(R.id.btn_text).performClick(); // 历史奖励
        HistoryRewardActivity history = Phone.next(HistoryRewardActivity.class);
        ListView list = history.findViewById(R.id.lv_history);
        // The adapter count includes the footer, so 20 entries show as 21.
        Phone.waitUntil("the first page", () -> list.getAdapter().getCount() == 20 + 1); // and the footer
        TextView first = list.getChildAt(0).findViewById(R.id.tv_reward);
        assertEquals("买一本故事书", first.getText().toString());
        // 86400000 ms is one day. The date two days back is formatted in the default time zone as
        // yyyy-MM-dd, the form the row shows.
        String twoDaysAgo = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 2 * 86400000L));
        assertEquals(twoDaysAgo + " 10个赞", ((TextView) list.getChildAt(0).findViewById(R.id.tv_data)).getText() + " "
                + ((TextView) list.getChildAt(0).findViewById(R.id.tv_reward_count)).getText());

        // Each poll scrolls by half the list's height until the last visible position is 20, the
        // footer after entries 0..19.
        Phone.waitUntil("the list's end shown", () -> {
            list.scrollListBy(list.getHeight() / 2); // the user's finger
            return list.getLastVisiblePosition() == 20;
        });
        // The idle scroll state is handed to the activity directly, as at the end of a real
        // scroll, so it asks for the next page.
        history.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // 3 more entries plus the footer make 24.
        Phone.waitUntil("the second page", () -> list.getAdapter().getCount() == 23 + 1);
    }
}
