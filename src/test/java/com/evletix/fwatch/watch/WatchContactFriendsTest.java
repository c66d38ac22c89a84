/*
 * Drives the watch's contact screens through the life of one contact that starts out as one of the
 * parent's friends. The backend first seeds a second account and an accepted friendship with DEMO.
 * The parent then offers that friend to the watch, the backend accepts for the friend, and the
 * contact is renamed and deleted from its detail screen. Opening, finding and waiting for rows all
 * go through the static helpers of WatchContactsTest. Each detail screen is opened with the list
 * paused and stopped, so the list goes through restart, start and resume before every check.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static com.evletix.fwatch.watch.WatchContactsTest.detail;
import static com.evletix.fwatch.watch.WatchContactsTest.openContacts;
import static com.evletix.fwatch.watch.WatchContactsTest.row;
import static com.evletix.fwatch.watch.WatchContactsTest.waitForContact;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.WatchAddMyContactActivity;
import com.evletix.fwatch.activity.WatchContactsActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import backend.BackendServer;

/** One of the parent's friends becomes the watch's friend (2015), is renamed (2034) and deleted (2019). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class WatchContactFriendsTest {
    /**
     * The friend's phone number is the account key passed to every BackendServer call for this
     * account.
     */
    private static final String FRIEND = "13811110001";

    @Test
    public void aParentsFriendBecomesTheWatchsFriendIsRenamedAndDeleted() {
        BackendServer.addAccount(FRIEND, PASSWORD, "李阿姨");
        BackendServer.requestFriend(FRIEND, DEMO, "我是李阿姨");
        BackendServer.answerFriendRequest(DEMO, FRIEND, true);
        ActivityController<WatchContactsActivity> contacts = openContacts();
        // The id comes from BackendServer.userId, so this holds only once the friendship accepted
        // on the backend is known to ChatManager.
        Phone.waitUntil("the friend in the address book",
                () -> ChatManager.getInstance().getFriendByUserId(BackendServer.userId(FRIEND)) != null);
        // The click only requests the add screen; the list is then paused and stopped, and
        // Screens.start builds the add screen itself.
        contacts.get().findViewById(R.id.ll_add_my_contact).performClick();
        contacts.pause().stop();
        ActivityController<WatchAddMyContactActivity> mine = Screens.start(WatchAddMyContactActivity.class);
        ExpandableListView people = mine.get().findViewById(R.id.explistview);
        Phone.waitUntil("the parent's friend", () -> row(people, "李阿姨") != null);
        row(people, "李阿姨").findViewById(R.id.btn_add).performClick();
        Screens.tapInPopup(R.id.btn_confirm);
        // The row's texts gain "等待验证" (awaiting verification) once the request for the watch has
        // gone out.
        Phone.waitUntil("the request sent", () -> Phone.texts(row(people, "李阿姨")).contains("等待验证"));

        // The backend answers the watch-friend request for watch 20001 as the friend; assertTrue
        // fails the test if the call returns false.
        assertTrue(BackendServer.answerWatchFriendRequest(FRIEND, 20001, true));
        // The add screen is destroyed, not only stopped, because the test never comes back to it.
        mine.pause().stop().destroy();
        contacts.restart().start().resume();
        waitForContact(contacts.get(), "李阿姨", true);

        detail(contacts, "李阿姨");
        FriendDetailActivity friend = Phone.next(FriendDetailActivity.class);
        ((EditText) friend.findViewById(R.id.et_markname)).setText("李老师");
        friend.findViewById(R.id.btn_text).performClick();
        // The detail screen finishing is the sign that the new name was saved.
        Phone.waitUntil("the new name saved", friend::isFinishing);
        contacts.restart().start().resume();
        waitForContact(contacts.get(), "李老师", true);

        detail(contacts, "李老师");
        FriendDetailActivity again = Phone.next(FriendDetailActivity.class);
        again.findViewById(R.id.delete_friend).performClick();
        Screens.tapInPopup(R.id.btn_ok);
        Phone.waitUntil("the friend deleted", again::isFinishing);
        contacts.restart().start().resume();
        // The false form of waitForContact waits until no row shows the name.
        waitForContact(contacts.get(), "李老师", false);
    }
}
