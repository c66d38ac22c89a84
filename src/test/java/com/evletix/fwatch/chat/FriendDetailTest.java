/*
 * Works through the friend screens against the backend: delete one friend, give another a mark
 * name, clear that friend's chat, then ask a group member who is no longer a friend. Setup makes
 * 小红妈妈 and 小刚爸爸 friends of the demo user and of each other, puts all three in one group and leaves
 * one message waiting. Login therefore waits for four synced contacts. Confirmations go through
 * okOnDialog. Each step waits until its screen finishes or the list changes before the backend is
 * checked.
 */
package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.GroupDetailActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.StrangerDetailActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class FriendDetailTest {
    /** Delete a friend, give one a mark name, clear its chat, and ask a stranger met in a group. */
    @Test
    public void deleteRenameClearAndAddStranger() {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        Talk.friendOfMe(Talk.GANG, "小刚爸爸");
        // 小刚爸爸 accepts 小红妈妈's request, so the two are friends of each other as well.
        BackendServer.requestFriend(Talk.HONG, Talk.GANG, "");
        BackendServer.answerFriendRequest(Talk.GANG, Talk.HONG, true);
        // Made by 小红妈妈 with the demo user and 小刚爸爸 as members; after the delete below, 小刚爸爸 is met
        // here as a stranger.
        BackendServer.createGroup(Talk.HONG, "家长群", Talk.ME, Talk.GANG);
        BackendServer.sendMessage(Talk.HONG, Talk.ME, "在吗");
        MainActivity main = Talk.login(4);

        Talk.clickRow(Talk.showContacts(main), "小刚爸爸");
        FriendDetailActivity gang = Phone.next(FriendDetailActivity.class);
        // The delete asks for confirmation, and the screen finishes only after the confirmed
        // delete.
        gang.findViewById(R.id.delete_friend).performClick();
        okOnDialog();
        Phone.waitUntil("the friend deleted", () -> gang.isFinishing());
        // Friend entries read "mobile:markname"; the empty mark name leaves nothing after the
        // colon.
        assertEquals(List.of(Talk.HONG + ":"), BackendServer.friends(Talk.ME));
        // showContacts refills the list, so a stale row would not hide a failed delete.
        assertFalse(Phone.texts(Talk.showContacts(main)).contains("小刚爸爸"));

        Talk.clickRow(Talk.showContacts(main), "小红妈妈");
        FriendDetailActivity hong = Phone.next(FriendDetailActivity.class);
        ((EditText) hong.findViewById(R.id.et_markname)).setText("红红妈妈");
        // Saving the mark name finishes the screen; the chat is then found under the new name.
        hong.findViewById(R.id.btn_text).performClick();
        Phone.waitUntil("the mark name saved", () -> hong.isFinishing());
        assertEquals(List.of(Talk.HONG + ":红红妈妈"), BackendServer.friends(Talk.ME));

        ChatActivity chat = Talk.openChat(main, "红红妈妈");
        ListView list = (ListView) chat.findViewById(R.id.chat_main);
        assertTrue(Phone.texts(list).contains("在吗"));
        chat.findViewById(R.id.btn_icon).performClick();
        Phone.next(FriendDetailActivity.class).findViewById(R.id.send_message).performClick(); // "clear the chat record"
        okOnDialog();
        Phone.waitUntil("the chat cleared", () -> !Phone.texts(list).contains("在吗"));

        Talk.clickRow(Talk.showContacts(main), "家长群");
        // The group's row opens its chat, whose title icon leads to the group's details.
        Phone.next(ChatActivity.class).findViewById(R.id.btn_icon).performClick();
        GroupDetailActivity group = Phone.next(GroupDetailActivity.class);
        // 小刚爸爸 is no longer a friend, so tapping the member opens the stranger screen.
        Talk.clickRow((GridView) group.findViewById(R.id.gv_members), "小刚爸爸");
        StrangerDetailActivity stranger = Phone.next(StrangerDetailActivity.class);
        stranger.findViewById(R.id.add_to_address).performClick();
        View ask = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) ask.findViewById(R.id.valitate)).setText("我是小明爸爸，加个好友");
        ask.findViewById(R.id.btn_confirm).performClick();
        // The validation text typed into the popup reaches the stranger as the request message.
        Phone.waitUntil("the request at the stranger",
                () -> BackendServer.friendRequests(Talk.GANG).equals(List.of("我是小明爸爸，加个好友")));
    }

    /**
     * Clicks OK on the most recently shown popup, so it must follow directly after the action that
     * opened it.
     */
    private static void okOnDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
    }
}
