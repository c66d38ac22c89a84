/*
 * Builds a group from the contacts page with two friends and names it. The test then exchanges a
 * message in the group, renames it, flips the nickname switch and removes one member. Finally it
 * clears the history and quits, checking after each step both the screens and the group entries
 * the backend keeps per account. The group detail screen is reused from the rename to the quit.
 * Later steps rely on earlier ones: the removal expects the rename to have stuck, and the final
 * entry lists only 小红妈妈's id.
 */
package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.AddGroupMemberActivity;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.EditMarkNameActivity;
import com.evletix.fwatch.activity.GroupDetailActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class GroupTest {
    /** A group made with two friends: chat, members, rename, remove one, clear history, quit. */
    @Test
    public void createChatEditAndQuitGroup() {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        Talk.friendOfMe(Talk.GANG, "小刚爸爸");
        // Two friends, no groups or other entries yet, give three synced contacts.
        MainActivity main = Talk.login(3);
        Talk.showTalkPage(main, R.id.radio1);
        // Starts group creation with a friend picker.
        main.findViewById(R.id.ll_gruop).performClick();
        AddGroupMemberActivity pick = Phone.next(AddGroupMemberActivity.class);
        AbsListView friends = (AbsListView) pick.findViewById(R.id.friends_detail);
        Talk.clickRow(friends, "小红妈妈");
        Talk.clickRow(friends, "小刚爸爸");
        // Confirming the picked friends opens a popup asking for the group name.
        pick.findViewById(R.id.btn_text).performClick();
        View name = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) name.findViewById(R.id.valitate)).setText("周末出游");
        name.findViewById(R.id.btn_confirm).performClick();

        ChatActivity chat = Phone.next(ChatActivity.class);
        int me = BackendServer.userId(Talk.ME);
        int hong = BackendServer.userId(Talk.HONG);
        int gang = BackendServer.userId(Talk.GANG);
        // A group entry reads "name:[ids]"; the check only needs the name prefix and all three
        // user ids somewhere in it.
        String made = BackendServer.groups(Talk.HONG).get(0);
        assertTrue(made, made.startsWith("周末出游:[") && made.contains("" + me) && made.contains("" + hong) && made.contains("" + gang));
        // Three members: the demo user and the two picked friends.
        assertEquals(3, ChatManager.getInstance().currentGroup.getMemberCount());
        ((EditText) chat.findViewById(R.id.chat_edit_box)).setText("周六九点公园门口");
        chat.findViewById(R.id.send_btn).performClick();
        // The group id is read from ChatManager, and group messages arrive as "sender:group:text".
        int group = ChatManager.getInstance().currentGroup.getGrounpId();
        Phone.waitUntil("the message at both", () -> BackendServer.waitingMessages(Talk.GANG)
                .contains(me + ":" + group + ":周六九点公园门口"));
        // A reply from another member must show in the open group chat.
        BackendServer.sendGroupMessage(Talk.HONG, group, "好的");
        ListView list = (ListView) chat.findViewById(R.id.chat_main);
        Phone.waitUntil("the reply", () -> Phone.texts(list).contains("好的"));

        chat.findViewById(R.id.btn_icon).performClick();
        GroupDetailActivity detail = Phone.next(GroupDetailActivity.class);
        GridView members = (GridView) detail.findViewById(R.id.gv_members);
        // The demo user appears in the grid under its own nickname, 小明爸爸.
        assertTrue(Phone.texts(members).containsAll(List.of("小明爸爸", "小红妈妈", "小刚爸爸")));

        detail.findViewById(R.id.rl_edit_name).performClick();
        EditMarkNameActivity rename = Phone.next(EditMarkNameActivity.class);
        ((EditText) rename.findViewById(R.id.et_group_name)).setText("周末去公园");
        rename.findViewById(R.id.bt_complete).performClick();
        Phone.waitUntil("the renamed group", () -> rename.isFinishing());
        // The rename screen's result is delivered by hand, since Robolectric does not return it to
        // the detail screen.
        shadowOf(detail).receiveResult(rename.getIntent(), shadowOf(rename).getResultCode(), shadowOf(rename).getResultIntent());
        assertTrue(Phone.texts(detail.findViewById(R.id.tv_group_name)).contains("周末去公园"));
        // The new name is saved on the backend too, not only on the screen.
        assertTrue(BackendServer.groups(Talk.HONG).get(0).startsWith("周末去公园:"));

        int shown = ChatManager.getInstance().currentGroup.getShowNicnameType();
        detail.findViewById(R.id.tb_onoff).performClick();
        // 1 - shown checks a flip only while the type is 0 or 1.
        assertEquals(1 - shown, ChatManager.getInstance().currentGroup.getShowNicnameType());

        // This click enters delete mode, in which tapping a member removes it.
        detail.findViewById(R.id.rl_del_mem).performClick();
        Talk.clickRow(members, "小刚爸爸");
        Phone.waitUntil("the member removed", () -> !Phone.texts(members).contains("小刚爸爸"));
        // A removed member has no groups left on the backend.
        assertEquals(List.of(), BackendServer.groups(Talk.GANG));

        detail.findViewById(R.id.rl_del_mem).performClick(); // leaves the delete mode
        detail.findViewById(R.id.del_history).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        // Only header views remain in the chat list once the history is cleared.
        assertEquals(0, list.getAdapter().getCount() - list.getHeaderViewsCount());

        detail.findViewById(R.id.quit_group).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
        // Quitting finishes the detail screen and empties ChatManager's group list.
        Phone.waitUntil("the group left", () -> detail.isFinishing() && ChatManager.getInstance().groups.isEmpty());
        assertEquals(List.of(), BackendServer.groups(Talk.ME));
        // The group stays for 小红妈妈, now with her id alone.
        assertEquals(List.of("周末去公园:[" + hong + "]"), BackendServer.groups(Talk.HONG));
    }
}
