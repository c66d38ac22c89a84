/*
 * Checks both search screens reached from the talk tab's title icon. The contacts search matches
 * the group by the pinyin "JIA" and the friend by part of the name, and a hit opens the friend's
 * details. The chats search matches by full pinyin and by name, shows its no-result view for an
 * unknown name, and a hit opens the chat holding the message.
 */
package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.AddrSearchActivity;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.HistoryMsgSearchActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class SearchTest {
    /** The contacts search finds friends and groups by pinyin or name; the chats search finds chats. */
    @Test
    public void searchContactsAndChats() {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        BackendServer.createGroup(Talk.HONG, "家长群", Talk.ME);
        // One friend, one group and one more synced entry make three contacts.
        MainActivity main = Talk.login(3);
        BackendServer.sendMessage(Talk.HONG, Talk.ME, "在吗");

        Talk.showContacts(main);
        searchIcon(main).performClick();
        AddrSearchActivity contacts = Phone.next(AddrSearchActivity.class);
        ListView found = (ListView) contacts.findViewById(R.id.listview_soft);
        // Capital pinyin letters match the group's name, and only the group.
        type(contacts, "JIA");
        assertEquals(List.of("家长群"), Phone.texts(found));
        type(contacts, "小红");
        assertEquals(List.of("小红妈妈"), Phone.texts(found));
        Talk.clickRow(found, "小红妈妈");
        assertTrue(Phone.texts(Phone.next(FriendDetailActivity.class).getWindow().getDecorView()).contains("小红妈妈"));

        Talk.showTalkPage(main, R.id.radio0);
        Phone.waitUntil("the chat listed", () -> Phone.texts(main.findViewById(R.id.lv_message)).contains("在吗"));
        searchIcon(main).performClick();
        HistoryMsgSearchActivity chats = Phone.next(HistoryMsgSearchActivity.class);
        ListView hits = (ListView) chats.findViewById(R.id.listview_soft);
        // Lower-case full pinyin finds the chat and its last message.
        type(chats, "xiaohong");
        assertTrue(Phone.texts(hits).containsAll(List.of("小红妈妈", "在吗")));
        type(chats, "小刚");
        // No chat has this name, so the no-result view is shown.
        assertEquals(View.VISIBLE, chats.findViewById(R.id.tv_no_result).getVisibility());
        type(chats, "妈妈");
        Talk.clickRow(hits, "小红妈妈");
        ChatActivity chat = Phone.next(ChatActivity.class);
        assertTrue(Phone.texts(chat.findViewById(R.id.chat_main)).contains("在吗"));
    }

    /** The talk page's search icon in its title bar. */
    private static View searchIcon(MainActivity main) {
        // Walks up from the radio button to the first ancestor that holds a btn_icon, then returns
        // that ancestor's first btn_icon.
        View v = main.findViewById(R.id.radio0);
        while (v.getParent() instanceof View && ((View) v.getParent()).findViewById(R.id.btn_icon) == null) {
            v = (View) v.getParent();
        }
        return ((View) v.getParent()).findViewById(R.id.btn_icon);
    }

    /**
     * Sets the search text, then calls Phone.waitUntil with an always-true condition, so this step
     * never fails; the caller reads the results right after.
     */
    private static void type(android.app.Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.edit_search)).setText(text);
        Phone.waitUntil("the results", () -> true);
    }
}
