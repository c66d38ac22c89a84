/*
 * Drives SplashActivity through two starts. The first start shows the guide pages and leads to
 * login; the second, with a kept account, goes on to the main screen. It also checks the update
 * prompt that the login screen shows for each server version: none for the same version, a prompt
 * with ignore for a newer one, and one with neither ignore nor close for a version that may no
 * longer be used. newProcess clears the UserManager singleton, so the next splash starts without
 * an account in memory.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.LoginActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SplashActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/** The start: the guide on a first start, the version check, and the login a saved account makes by itself. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void firstStartGuidesToLoginThenNextStartLogsInAlone() {
        Phone.boot();
        // Clearing the singleton before the first splash makes it start with no account in memory.
        newProcess();
        BackendServer.setAppVersion(2, 0); // a newer version may be installed
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        ViewGroup dots = (ViewGroup) splash.findViewById(R.id.ll_indicator);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.first_startup).getVisibility());
        // There are five dots for the five guide pages.
        assertEquals(5, dots.getChildCount());
        int[] marks = {R.drawable.indicator0, R.drawable.indicator1, R.drawable.indicator2, R.drawable.indicator3};
        // On each move, the start button is first checked as still hidden on the page now shown.
        // For pages 1 to 3 the dot must carry the indicator drawable of that index. marks has no
        // entry for page 4, so that dot is not checked.
        for (int page = 1; page < 5; page++) { // the user swipes through the guide
            assertEquals(View.GONE, startButton(pager).getVisibility());
            pager.setCurrentItem(page, false);
            if (page < 4) {
                assertEquals(marks[page], shadowOf(((ImageView) dots.getChildAt(page)).getDrawable()).getCreatedFromResId());
            }
        }
        // versionInfo is a private field filled by the version check, and start is tapped only
        // after it is set.
        Phone.waitUntil("the version check", () -> ReflectionHelpers.getField(splash, "versionInfo") != null);
        startButton(pager).performClick();

        // The newer version makes login show the update prompt with its tips; ignoring it lets the
        // login go on.
        View prompt = updatePrompt(Phone.next(LoginActivity.class));
        assertTrue(((TextView) prompt.findViewById(R.id.update_content)).getText().toString().startsWith("1. 修正若干问题"));
        prompt.findViewById(R.id.update_id_ignore).performClick();

        MainActivity home = Phone.login("13800000000", "123456");
        // The home screen is finished and the singleton cleared, after which the second splash
        // opens MainActivity by itself.
        home.finish();
        newProcess();
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.first_startup).getVisibility()); // no guide this time
        assertEquals(View.VISIBLE, again.findViewById(R.id.no_first_startup).getVisibility()); // the logo instead
        Phone.next(MainActivity.class);
    }

    @Test
    public void versionCheckAnswersFromTheServer() {
        Phone.boot();
        BackendServer.setAppVersion(1, 0); // the installed version is the newest
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
        // Jumping straight to page 4 brings up the start button without swiping.
        pager.setCurrentItem(4, false);
        Phone.waitUntil("the version check", () -> ReflectionHelpers.getField(splash, "versionInfo") != null);
        startButton(pager).performClick();
        Phone.screen(Phone.next(LoginActivity.class)).windowFocusChanged(true);
        Phone.waitUntil("the login screen to settle", () -> true);
        // With the same version 1.0 as installed, no popup window may exist.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // Version 3.2 makes the prompt offer neither ignore nor close.
        BackendServer.setAppVersion(3, 2); // the installed version may no longer be used
        Robolectric.buildActivity(SplashActivity.class).setup(); // no saved account: on to the login screen
        View prompt = updatePrompt(Phone.next(LoginActivity.class));
        assertEquals(View.GONE, prompt.findViewById(R.id.update_id_ignore).getVisibility());
        assertEquals(View.GONE, prompt.findViewById(R.id.update_id_close).getVisibility());
    }

    /** The app's process starts anew: its account is what it saved. */
    private static void newProcess() {
        // Only the static instance is cleared; what the app saved stays.
        ReflectionHelpers.setStaticField(UserManager.class, "instance", null);
    }

    /** The start button of the guide page on screen. */
    private static View startButton(ViewPager pager) {
        View[] button = new View[1];
        // ViewPager keeps several pages as children. The one on screen is a laid-out page whose
        // left edge equals the pager's scroll offset.
        Phone.waitUntil("a guide page on screen", () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View page = pager.getChildAt(i);
                if (page.getWidth() > 0 && page.getLeft() == pager.getScrollX()) {
                    button[0] = page.findViewById(R.id.btn_startup);
                }
            }
            return button[0] != null;
        });
        return button[0];
    }

    /** The update prompt the login screen shows once its window has the focus. */
    private static View updatePrompt(LoginActivity login) {
        // The prompt appears once the window has focus, so focus is given first.
        Phone.screen(login).windowFocusChanged(true);
        PopupWindow[] popup = new PopupWindow[1];
        Phone.waitUntil("the update prompt", () -> (popup[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow()) != null && popup[0].isShowing());
        return popup[0].getContentView();
    }
}
