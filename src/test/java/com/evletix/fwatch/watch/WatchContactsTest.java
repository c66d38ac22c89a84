/*
 * Tests the watch's contact list and holds the helpers that WatchContactFriendsTest imports.
 * openContacts logs in as DEMO, waits until watch 20001 is in ChatManager, and taps the contacts
 * entry of the first home page. It then builds the list screen and returns once the "爸爸" row
 * shows. detail taps a named row and stops the list, row searches the rows on screen, and
 * waitForContact polls row. The test adds a phone number, checks its details, then switches the
 * firewall on and expects the toast and command 8 for the watch.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.PhoneFriendDetailActivity;
import com.evletix.fwatch.activity.WatchAddContactActivity;
import com.evletix.fwatch.activity.WatchContactsActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;
import com.leaking.slideswitch.ToggleButton;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The watch's contacts: the list, a number added and its details, the firewall (the parent's friends: WatchContactFriendsTest). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp") // a phone tall enough to show the contacts below the list's header
public class WatchContactsTest {
    @Test
    public void theWatchGetsANumberAndItsFirewallIsSwitchedOn() {
        ActivityController<WatchContactsActivity> contacts = openContacts();
        View header = contacts.get().findViewById(R.id.ll_add_phone_contact);
        header.performClick();
        // The list is paused and stopped before the add screen is taken, so it must be restarted
        // before its rows are checked.
        contacts.pause().stop();
        // Phone.next picks up the activity that the header click asked for.
        WatchAddContactActivity add = Phone.next(WatchAddContactActivity.class);
        ((EditText) add.findViewById(R.id.et_name)).setText("奶奶家");
        ((EditText) add.findViewById(R.id.et_phone)).setText("01088886666");
        add.findViewById(R.id.text_confirm).performClick();
        // The add screen finishing is taken as the number having been saved.
        Phone.waitUntil("the number added", add::isFinishing);
        contacts.restart().start().resume();
        waitForContact(contacts.get(), "奶奶家", true);
        detail(contacts, "奶奶家");
        PhoneFriendDetailActivity number = Phone.next(PhoneFriendDetailActivity.class);
        // Both the name and the number must be among the texts anywhere in the detail window.
        assertTrue(Phone.texts(number.getWindow().getDecorView()).containsAll(List.of("奶奶家", "01088886666")));
        // detail left the list stopped, so it is resumed before its firewall toggle is used.
        contacts.restart().start().resume();

        ((ToggleButton) contacts.get().findViewById(R.id.btn_slide)).performClick();
        Screens.tapInPopup(R.id.btn_ok);
        // The toast reads that the firewall settings were synced to the watch.
        Phone.waitUntil("the firewall on the watch", () -> "防火墙设置已同步到手表".equals(ShadowToast.getTextOfLatestToast()));
        // Besides the toast, the backend must have logged command 8 for watch 20001.
        assertTrue(BackendServer.watchCommands(20001).contains(8));
    }

    /** Logs in and taps the contacts entry of the home screen (once the address book knows the watch). */
    static ActivityController<WatchContactsActivity> openContacts() {
        Phone.boot();
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明");
        Phone.waitUntil("the watch in the address book", () -> ChatManager.getInstance().getFriendByUserId(20001) != null);
        // The ViewPager's children are pages of GridViews; the click passes R.string.contacts as
        // the item id for position 0 of the first page.
        GridView first = (GridView) ((ViewGroup) main.findViewById(R.id.viewPager)).getChildAt(0);
        first.performItemClick(null, 0, R.string.contacts);
        Screens.leaveHome();
        ActivityController<WatchContactsActivity> contacts = Screens.start(WatchContactsActivity.class);
        // The "爸爸" row showing is used as the sign that the list has loaded.
        waitForContact(contacts.get(), "爸爸", true);
        return contacts;
    }

    static void waitForContact(WatchContactsActivity contacts, String name, boolean listed) {
        ExpandableListView list = contacts.findViewById(R.id.explistview);
        // Presence is compared with listed, so the same wait covers a row appearing (true) and
        // disappearing (false); for false the message reads e.g. "no more 李老师 in the watch's
        // contacts".
        Phone.waitUntil((listed ? "" : "no more ") + name + " in the watch's contacts", () -> (row(list, name) != null) == listed);
    }

    /** Taps the contact's row in the list: its details open. */
    static void detail(ActivityController<WatchContactsActivity> contacts, String name) {
        ExpandableListView list = contacts.get().findViewById(R.id.explistview);
        View row = row(list, name);
        // The position comes from the row view itself, so it is the list's flat position with any
        // header rows counted.
        list.performItemClick(row, list.getPositionForView(row), 0);
        // The list is left stopped; callers restart, start and resume it before using it again.
        contacts.pause().stop();
    }

    /** The list row showing the text, or null. */
    static View row(ListView list, String text) {
        // Only the attached child views are scanned and the first match wins, so a row off screen
        // gives null; the text must equal one of the row's texts exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
