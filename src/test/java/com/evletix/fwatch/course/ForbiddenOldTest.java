/*
 * Drives the forbidden-period tab for a watch before firmware 104. There the screen holds one
 * switch and one Monday..Sunday mask for all periods, and each row has only a start and an end.
 * periods() reads the rows and is also used by ForbiddenNewTest; state() reads the screen-level
 * switch and boxes. The test edits the mask and the periods, saves, and reopens the screen to read
 * what the server kept. It then flips the switch and saves again, counting command 2 at watch
 * 20001 after each save.
 */
package com.evletix.fwatch.course;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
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
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** Forbidden periods on a watch with firmware before 104: one weekday mask and switch for all periods. */
@RunWith(RobolectricTestRunner.class)
public class ForbiddenOldTest {
    @Test
    public void maskPeriodsAndSwitchAreEditedAndSentToTheWatch() {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        CourseActivity course = Screens.open(main, R.string.watch_course, CourseActivity.class);
        course.findViewById(R.id.radio1).performClick();
        ListView list = course.findViewById(R.id.listview_forbidden);
        Phone.waitUntil("the periods", () -> periods(list).equals(List.of("08:00-11:30", "14:00-16:30")));
        // The starting state is the one held for watch 20001 behind the 13800000000 login: switch
        // on, Monday to Friday.
        assertEquals("on 1111100", state(course));

        TextView action = course.findViewById(R.id.btn_text);
        action.performClick(); // 编辑
        // Friday is unticked and Saturday ticked, turning mask 1111100 into 1111010, the value
        // checked after reopening.
        course.findViewById(R.id.friday).performClick();
        course.findViewById(R.id.saturday).performClick();
        course.findViewById(R.id.add_forbiden).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TimePicker) add.findViewById(R.id.timePicker1)).setHour(19);
        ((TimePicker) add.findViewById(R.id.timePicker1)).setMinute(0);
        ((TimePicker) add.findViewById(R.id.timePicker2)).setHour(20);
        ((TimePicker) add.findViewById(R.id.timePicker2)).setMinute(15);
        // Adds 19:00-20:15 to the two periods already listed.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitUntil("the new period", () -> periods(list).size() == 3);
        // Row 0 is 08:00-11:30, which is why the saved list starts at 14:00.
        list.getChildAt(0).findViewById(R.id.trash).performClick();
        Phone.waitUntil("the deletion", () -> periods(list).size() == 2);
        action.performClick(); // 保存

        // Command 2 reaching watch 20001 shows the save was sent on to the watch.
        Phone.waitUntil("command 2 at the watch", () -> BackendServer.watchCommands(20001).contains(2));
        course.finish();
        CourseActivity again = Screens.open(main, R.string.watch_course, CourseActivity.class);
        again.findViewById(R.id.radio1).performClick();
        ListView saved = again.findViewById(R.id.listview_forbidden);
        Phone.waitUntil("the saved periods", () -> periods(saved).equals(List.of("14:00-16:30", "19:00-20:15")));
        assertEquals("on 1111010", state(again));

        TextView edit = again.findViewById(R.id.btn_text);
        edit.performClick();
        // Only the shared switch changes here, yet the save that follows must still send command
        // 2.
        again.findViewById(R.id.btn_slide).performClick(); // blocking off
        edit.performClick();
        // The first save already left one command 2 in the list, so the second save shows up as a
        // count of two; contains() would already be true.
        Phone.waitUntil("command 2 again", () -> Collections.frequency(BackendServer.watchCommands(20001), 2) == 2);
        // One assertion covers the switch now off, the mask kept from the earlier save, and the
        // button back on the edit label.
        assertEquals("off 1111010 " + again.getString(R.string.edit), state(again) + " " + edit.getText());
    }

    static List<String> periods(ListView list) {
        // Reads only rows laid out in the list, each as "start-end", for example "14:00-16:30".
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(((TextView) row.findViewById(R.id.txt_forbidden_start)).getText() + "-"
                    + ((TextView) row.findViewById(R.id.txt_forbidden_end)).getText());
        }
        return out;
    }

    /** The switch and the weekday boxes Monday..Sunday. */
    static String state(CourseActivity course) {
        // The result starts with "on " or "off " and then has one character per weekday box, for
        // example "on 1111010".
        StringBuilder days = new StringBuilder(
                ((ToggleButton) course.findViewById(R.id.btn_slide)).getToggleState() ? "on " : "off ");
        for (int id : new int[] {R.id.monday, R.id.tuesday, R.id.wednesday, R.id.thursday, R.id.friday,
                R.id.saturday, R.id.sunday}) {
            days.append(((CheckBox) course.findViewById(id)).isChecked() ? '1' : '0');
        }
        return days.toString();
    }
}
