/*
 * Drives the course screen's forbidden-period tab for a watch on firmware 104 or later, against
 * the in-process BackendServer. Each row is checked as rows() renders it: start-end, the row's own
 * switch and its own Monday..Sunday boxes. The first test binds a fresh watch, edits in edit mode,
 * saves, and waits for command 2 at the watch and the sync toast. It then opens a new screen, so
 * the last check reads what the server kept. The second test loads periods in the old format,
 * raises the watch's version and opens the screen again to see them converted.
 */
package com.evletix.fwatch.course;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.CourseActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.leaking.slideswitch.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Forbidden periods on a watch with firmware 104 or later: each period has its own weekdays and switch. */
@RunWith(RobolectricTestRunner.class)
public class ForbiddenNewTest {
    @Test
    public void periodsAreListedEditedAndSentToTheWatch() {
        // The reset comes after boot and before the account is created, so account 13800000004 and
        // watch 20004 are added to a freshly reset server.
        Phone.boot();
        BackendServer.reset();
        BackendServer.addAccount("13800000004", "123456", "小雨妈妈");
        BackendServer.bindWatch("13800000004", 20004, "妈妈");
        MainActivity main = Phone.login("13800000004", "123456");
        CourseActivity course = Screens.open(main, R.string.watch_course, CourseActivity.class);
        course.findViewById(R.id.radio1).performClick();
        ListView list = course.findViewById(R.id.listview_forbidden);
        // The list fills after a server answer, so the test polls. In "1111100" the first five
        // boxes, Monday to Friday, are ticked.
        Phone.waitUntil("the periods", () -> rows(list).size() == 2);
        assertEquals("[08:00-11:30 on 1111100, 20:00-21:00 off 0000011]", rows(list).toString());

        TextView action = course.findViewById(R.id.btn_text);
        // The add, switch, time and trash controls below are used only after this click into edit
        // mode; the same view saves later.
        action.performClick(); // 编辑
        course.findViewById(R.id.add_forbiden).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) add.findViewById(R.id.timePicker1)).setHour(18);
        ((TimePicker) add.findViewById(R.id.timePicker1)).setMinute(0);
        ((TimePicker) add.findViewById(R.id.timePicker2)).setHour(19);
        ((TimePicker) add.findViewById(R.id.timePicker2)).setMinute(30);
        ((CheckBox) add.findViewById(R.id.wednesday)).setChecked(true);
        // The new period is 18:00-19:30 on Wednesday only, which rows() renders as "0010000", and
        // it lands at the end of the list.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitUntil("the new period", () -> rows(list).size() == 3);
        // Child 1 is still the 20:00 row because the new period went to the end and nothing has
        // been deleted yet. The click turns its switch from off to on.
        list.getChildAt(1).findViewById(R.id.btn_slide).performClick(); // 20:00 on
        list.getChildAt(1).findViewById(R.id.txt_forbidden_end).performClick();
        TimePickerDialog end = (TimePickerDialog) ShadowDialog.getLatestDialog();
        end.updateTime(21, 30);
        end.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion comes after the other edits because removing row 0 earlier would move every
        // later row up by one, so the index-based clicks above would hit other periods.
        list.getChildAt(0).findViewById(R.id.trash).performClick(); // 08:00 gone
        Phone.waitUntil("the deletion", () -> rows(list).size() == 2);
        action.performClick(); // 保存

        // Command 2 reaching watch 20004 shows the save went on to the watch and was not only
        // stored.
        Phone.waitUntil("command 2 at the watch", () -> BackendServer.watchCommands(20004).contains(2));
        Phone.waitUntil("the watch's answer", () -> course.getString(R.string.course_sync_succ).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(course.getString(R.string.edit), action.getText().toString());
        course.finish();
        // A new screen reloads from the server. The expected order is the list the edits left:
        // 20:00-21:30 switched on with Saturday and Sunday, then the added Wednesday period.
        CourseActivity again = Screens.open(main, R.string.watch_course, CourseActivity.class);
        again.findViewById(R.id.radio1).performClick();
        ListView saved = again.findViewById(R.id.listview_forbidden);
        Phone.waitUntil("the saved periods", () -> rows(saved).size() == 2);
        assertEquals("[20:00-21:30 on 0000011, 18:00-19:30 on 0010000]", rows(saved).toString());
    }

    @Test
    public void periodsSavedBeforeAFirmwareUpdateAreShownConverted() {
        Phone.boot();
        BackendServer.reset();
        // No account is added here. The seeded login is used, and its watch 20001 is the one
        // upgraded below.
        MainActivity main = Phone.login("13800000000", "123456");
        CourseActivity before = Screens.open(main, R.string.watch_course, CourseActivity.class);
        before.findViewById(R.id.radio1).performClick();
        ListView old = before.findViewById(R.id.listview_forbidden);
        // Rows in the old format are read with ForbiddenOldTest.periods, which looks only at start
        // and end.
        Phone.waitUntil("the periods in the old format", () -> ForbiddenOldTest.periods(old).size() == 2);
        before.finish();

        // 104 is the firmware from which each period carries its own switch and weekdays.
        BackendServer.setWatchVersion(20001, 104);
        MainActivity home = Phone.login("13800000000", "123456");
        CourseActivity course = Screens.open(home, R.string.watch_course, CourseActivity.class);
        course.findViewById(R.id.radio1).performClick();
        ListView list = course.findViewById(R.id.listview_forbidden);
        // unchanged on the server: the app converts what it kept (one switch and mask for all)
        Phone.waitUntil("the converted periods", () -> rows(list).size() == 2);
        // Each converted period takes the single switch (on) and mask (1111100) of the old screen,
        // so both rows repeat them.
        assertEquals("[08:00-11:30 on 1111100, 14:00-16:30 on 1111100]", rows(list).toString());
    }

    /** Each shown row as "start-end on|off" and its boxes Monday..Sunday. */
    static List<String> rows(ListView list) {
        // Only rows laid out in the list are read, so a period scrolled out of view would be
        // missing.
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder days = new StringBuilder();
            // The ids run Monday to Sunday, so character 0 is Monday and "0000011" means Saturday
            // and Sunday.
            for (int id : new int[] {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday,
                    R.id.saturday, R.id.sunday}) {
                days.append(((CheckBox) row.findViewById(id)).isChecked() ? '1' : '0');
            }
            // Example: a row from 20:00 to 21:00 with its switch off and only the weekend boxes
            // ticked gives "20:00-21:00 off 0000011".
            out.add(((TextView) row.findViewById(R.id.txt_forbidden_start)).getText() + "-"
                    + ((TextView) row.findViewById(R.id.txt_forbidden_end)).getText() + " "
                    + (((ToggleButton) row.findViewById(R.id.btn_slide)).getToggleState() ? "on " : "off ") + days);
        }
        return out;
    }
}
