/*
 * Drives the habit screen for the seeded login against the reset BackendServer. It covers today's
 * habits, a reward task made in AddTaskActivity, praises sent to watch 20001 as command 128, the
 * week's record, and adding and deleting habits. Screens started for a result return through
 * Screens.back, which hands the finished screen's result to the habit screen. text, habits and
 * records turn views into strings for comparing. Lists fill asynchronously, so checks after an
 * action poll through Phone.waitUntil.
 */
package com.evletix.fwatch.course;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.AddHabitActivity;
import com.evletix.fwatch.activity.AddTaskActivity;
import com.evletix.fwatch.activity.HabitTaskActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Habits and the reward task: praising today's habits counts towards the reward. */
@RunWith(RobolectricTestRunner.class)
public class HabitTaskTest {
    @Test
    public void praisesCountTowardsTheReward() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        HabitTaskActivity habit = Screens.open(main, R.string.watch_habit, HabitTaskActivity.class);
        ListView today = habit.findViewById(R.id.listview);
        Phone.waitUntil("today's habits", () -> habits(today).equals(List.of("按时起床", "认真刷牙")));
        assertEquals(View.VISIBLE, habit.findViewById(R.id.tv_habit_tip).getVisibility());
        // Praising before any reward task exists is refused with the no_task_tip toast.
        today.performItemClick(today.getChildAt(0), 0, 0);
        assertEquals(habit.getString(R.string.no_task_tip), ShadowToast.getTextOfLatestToast());

        habit.findViewById(R.id.button).performClick();
        AddTaskActivity task = Phone.next(AddTaskActivity.class);
        // The default option opens a dialog for a custom count; entering "2" sets the target to
        // two praises.
        task.findViewById(R.id.rb_default).performClick();
        Dialog custom = ShadowDialog.getLatestDialog();
        ((EditText) custom.findViewById(R.id.et_dialog)).setText("2");
        custom.findViewById(R.id.btn_ok).performClick();
        ((EditText) task.findViewById(R.id.et_reward)).setText("去公园");
        task.findViewById(R.id.bt_ok).performClick();
        // Robolectric does not pass a finished screen's result to its caller by itself;
        // Screens.back does it here.
        Screens.back(habit, task);
        Phone.waitUntil("the task", () -> "已获得0个赞".equals(text(habit, R.id.tv_obtain_count)));
        // A target of 2 with 0 praises gives "还差2个赞", two still missing, followed by the reward
        // text.
        assertEquals("2 还差2个赞 去公园", text(habit, R.id.et_target_count) + " " + text(habit, R.id.tv_last_count)
                + " " + text(habit, R.id.tv_reward_task));

        // First praise: command 128 reaches the watch once and the missing count drops from 2 to
        // 1.
        today.performItemClick(today.getChildAt(0), 0, 0);
        Phone.waitUntil("command 128 at the watch", () -> Collections.frequency(BackendServer.watchCommands(20001), 128) == 1);
        Phone.waitUntil("the praise counted", () -> "还差1个赞".equals(text(habit, R.id.tv_last_count)));
        assertEquals(List.of("按时起床 ✓", "认真刷牙"), habits(today));
        habit.findViewById(R.id.radio_record).performClick();
        ListView record = habit.findViewById(R.id.lv_record);
        // columns: six days ago .. today
        Phone.waitUntil("the week's record", () -> records(record).equals(List.of("0010111", "0000010")));

        habit.findViewById(R.id.radio_today).performClick();
        // Praising the second habit brings the count up to the target of 2, so the reward text
        // appears and the button shows complete_habit.
        today.performItemClick(today.getChildAt(1), 1, 0);
        Phone.waitUntil("the reward reached", () -> habit.findViewById(R.id.tv_reward).getVisibility() == View.VISIBLE);
        assertEquals("去公园 " + habit.getString(R.string.complete_habit),
                text(habit, R.id.tv_reward) + " " + text(habit, R.id.button));
        // Each praise sends its own command 128, so two praises give a count of two.
        Phone.waitUntil("command 128 again", () -> Collections.frequency(BackendServer.watchCommands(20001), 128) == 2);
    }

    @Test
    public void habitsAreAddedFromPresetsAndDeletedInEditMode() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        HabitTaskActivity habit = Screens.open(main, R.string.watch_habit, HabitTaskActivity.class);
        ListView today = habit.findViewById(R.id.listview);
        Phone.waitUntil("today's habits", () -> habits(today).size() == 2);

        habit.findViewById(R.id.tv_add_habit).performClick();
        AddHabitActivity add = Phone.next(AddHabitActivity.class);
        ViewPager pages = add.findViewById(R.id.vPager);
        pages.setCurrentItem(1);
        // The second page is read only once the pager holds two child views.
        Phone.waitUntil("the second page", () -> pages.getChildCount() == 2);
        AdapterView<?> second = (AdapterView<?>) pages.getChildAt(1);
        // Item 9 of the second page is the preset whose name, 阅读, is copied into the name field.
        second.performItemClick(second.getChildAt(9), 9, 0);
        assertEquals("阅读", text(add, R.id.et_habit_name));
        add.findViewById(R.id.btn_text).performClick(); // 完成
        Screens.back(habit, add);
        // The new habit is appended after the two seeded ones.
        Phone.waitUntil("the new habit", () -> habits(today).equals(List.of("按时起床", "认真刷牙", "阅读")));

        habit.findViewById(R.id.tv_edit_habit).performClick();
        // In edit mode, tapping a row takes that habit out of the list, and the remaining rows
        // show the delete mark.
        today.performItemClick(today.getChildAt(0), 0, 0);
        Phone.waitUntil("the habit taken out", () -> habits(today).equals(List.of("认真刷牙 ×", "阅读 ×")));
        // Leaving edit mode sends the deletion, which the delete_success toast confirms.
        habit.findViewById(R.id.tv_edit_habit).performClick(); // 完成编辑
        Phone.waitUntil("deleted", () -> habit.getString(R.string.delete_success).equals(ShadowToast.getTextOfLatestToast()));
        habit.finish();
        // A new screen reads from the server, so this check shows that both the addition and the
        // deletion were kept there.
        HabitTaskActivity again = Screens.open(main, R.string.watch_habit, HabitTaskActivity.class);
        ListView list = again.findViewById(R.id.listview);
        Phone.waitUntil("the habits kept", () -> habits(list).equals(List.of("认真刷牙", "阅读")));
    }

    static String text(android.app.Activity a, int id) {
        // The view behind the id must be a TextView, or the cast throws.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Each row: the habit, "✓" when praised today, "×" when it shows the delete mark. */
    static List<String> habits(ListView list) {
        // Only rows laid out in the list are read. For example, a praised row reads "按时起床 ✓".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.tv_habit)).getText()
                    + (((CompoundButton) row.findViewById(R.id.cb_praise)).isChecked() ? " ✓" : "")
                    + (row.findViewById(R.id.iv_delete).getVisibility() == View.VISIBLE ? " ×" : ""));
        }
        return out;
    }

    static List<String> records(ListView list) {
        // Each row gives seven characters in cb1..cb7 order, with '1' for a ticked box.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder days = new StringBuilder();
            for (int id : new int[] {R.id.cb1, R.id.cb2, R.id.cb3, R.id.cb4, R.id.cb5, R.id.cb6, R.id.cb7}) {
                days.append(((CheckBox) list.getChildAt(i).findViewById(id)).isChecked() ? '1' : '0');
            }
            out.add(days.toString());
        }
        return out;
    }
}
