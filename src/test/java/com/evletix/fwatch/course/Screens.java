package com.evletix.fwatch.course;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;

/** The home screen's grid of watch functions, and results handed back, as the phone does them. */
final class Screens {
    private Screens() {
    }

    /** Taps the home grid entry labelled with the string and returns the screen it opens. */
    static <T extends Activity> T open(MainActivity main, int label, Class<T> screen) {
        String text = main.getString(label);
        View home = main.getWindow().getDecorView();
        Phone.waitUntil("the grid entry " + text, () -> Phone.texts(home).contains(text));
        Phone.tapText(home, text);
        return Phone.next(screen);
    }

    /** The screen started for a result has finished: its caller gets the result. */
    static void back(Activity caller, Activity finished) {
        Phone.waitUntil("the screen to close", finished::isFinishing);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
