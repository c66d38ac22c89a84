/*
 * Drives the course screen's timetable. The weekday label is stepped to Monday, the morning and
 * afternoon lists are read with lessons(), and edits are saved as command 2 to watch 20001. The
 * second test blocks the network while the screen loads, then saves with no change. It checks on a
 * new screen that the server's Monday timetable was not overwritten. lessons() reads the shown
 * text of each row or, in edit mode, its edit field.
 */
package com.evletix.fwatch.course;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.CourseActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.litesuits.http.LiteHttp;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** The watch's timetable: morning and afternoon lessons per weekday. */
@RunWith(RobolectricTestRunner.class)
public class TimetableTest {
    @Test
    public void lessonsAreEditedPerWeekdayAndSentToTheWatch() {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        CourseActivity course = Screens.open(main, R.string.watch_course, CourseActivity.class);
        ListView morning = course.findViewById(R.id.lv_course_morning);
        ListView afternoon = course.findViewById(R.id.lv_course_afternoon);
        TextView weekday = course.findViewById(R.id.txt_weekday);
        // The label may start on any weekday, so next is clicked until it reads Monday. The loop
        // ends only when that label appears.
        while (!course.getString(R.string.mon).equals(weekday.getText().toString())) {
            course.findViewById(R.id.btn_next_weekday).performClick();
        }
        Phone.waitUntil("Monday's lessons", () -> lessons(morning).equals(List.of("语文", "数学")));
        assertEquals(List.of("体育"), lessons(afternoon));

        TextView action = course.findViewById(R.id.btn_text);
        // In edit mode each half day shows four rows: filled ones first, then empty places.
        action.performClick(); // 编辑: four places a half day
        Phone.waitUntil("the empty places", () -> lessons(morning).size() == 4);
        // Morning row 2 is the first empty place after 语文 and 数学, and item 2 of the choice dialog
        // is 英语.
        morning.getChildAt(2).findViewById(R.id.iv_choose_lesson).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // 英语
        ((EditText) afternoon.getChildAt(1).findViewById(R.id.et_lesson)).setText("科学");
        // A long click on 语文 opens a menu whose item 0 deletes it, so the saved morning is 数学, 英语.
        morning.getChildAt(0).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // 删除课程
        action.performClick(); // 保存

        Phone.waitUntil("command 2 at the watch", () -> BackendServer.watchCommands(20001).contains(2));
        Phone.waitUntil("Monday saved", () -> lessons(morning).equals(List.of("数学", "英语")));
        assertEquals(List.of("体育", "科学"), lessons(afternoon));
        course.findViewById(R.id.btn_next_weekday).performClick();
        // Tuesday shows only its seeded lesson, which the Monday edits left untouched.
        Phone.waitUntil("Tuesday", () -> lessons(morning).equals(List.of("英语")));
    }

    /** After the timetable could not be fetched, saving without a change leaves the server's one as it was. */
    @Test
    public void anUnchangedSaveAfterAFailedLoadKeepsTheTimetableOnTheServer() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        // The default selector is kept and put back in finally, so the rest of this test and later
        // tests reach the server again.
        ProxySelector online = ProxySelector.getDefault();
        // Every connection made through a proxy at loopback port 1 fails, as on a phone without
        // network, while the screen loads.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", 1))); // the phone's network is down
        CourseActivity course;
        try {
            course = Screens.open(main, R.string.watch_course, CourseActivity.class);
            // The proxy is restored only after no LiteHttp request is still running, so every load
            // the screen started has failed.
            Phone.waitUntil("the loads to fail", () -> LiteHttp.requestsInFlight() == 0);
        } finally {
            ProxySelector.setDefault(online);
        }
        TextView action = course.findViewById(R.id.btn_text);
        action.performClick(); // 编辑
        // The second click saves while the data shown came from no successful load.
        action.performClick(); // 保存, nothing changed
        Phone.waitUntil("edit mode left", () -> course.getString(R.string.edit).equals(action.getText().toString()));

        CourseActivity again = Screens.open(main, R.string.watch_course, CourseActivity.class);
        TextView weekday = again.findViewById(R.id.txt_weekday);
        while (!again.getString(R.string.mon).equals(weekday.getText().toString())) {
            again.findViewById(R.id.btn_next_weekday).performClick();
        }
        ListView morning = again.findViewById(R.id.lv_course_morning);
        // Monday's seeded lessons are still there, so the save with nothing changed did not
        // replace the server's timetable.
        Phone.waitUntil("Monday's lessons still on the server", () -> lessons(morning).equals(List.of("语文", "数学")));
    }

    /** The lessons shown (or the edit fields, while editing) from top to bottom. */
    static List<String> lessons(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView shown = row.findViewById(R.id.txt_lesson);
            EditText edit = row.findViewById(R.id.et_lesson);
            // Rows without a txt_lesson view are skipped. When that view is hidden, the text of
            // the edit field is taken instead.
            if (shown != null) {
                out.add((shown.getVisibility() == View.VISIBLE ? shown : edit).getText().toString());
            }
        }
        return out;
    }
}
