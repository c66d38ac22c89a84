package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ContactsTest {
    /** After login the contacts show the watch, the friend and the group; the chats their last messages. */
    @Test
    public void contactsAndRecentChatsAfterLogin() {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        BackendServer.createGroup(Talk.HONG, "家长群", Talk.ME);
        assertEquals(0, BackendServer.sendMessage(Talk.HONG, Talk.ME, "晚上好"));
        MainActivity main = Talk.login(3);
        BackendServer.sendFromWatch(20001, "爸爸来接我");

        Talk.showTalkPage(main, R.id.radio1);
        Phone.waitUntil("the synced contacts", () -> Phone.texts(main.findViewById(R.id.explistview)).contains("家长群"));
        List<String> contacts = Phone.texts(main.findViewById(R.id.explistview));
        assertTrue(contacts.toString(), contacts.containsAll(List.of("小明", "小红妈妈", "家长群")));

        Talk.showTalkPage(main, R.id.radio0);
        Phone.waitUntil("the watch's message", () -> Phone.texts(main.findViewById(R.id.lv_message)).contains("爸爸来接我"));
        List<String> chats = Phone.texts(main.findViewById(R.id.lv_message));
        // newest first: name, time, last message, unread count (the offline one came before the
        // friend was known on this phone, so it is not counted)
        assertEquals(chats.toString(), 7, chats.size());
        assertEquals(List.of("小明", "爸爸来接我", "1", "小红妈妈", "晚上好"),
                List.of(chats.get(0), chats.get(2), chats.get(3), chats.get(4), chats.get(6)));
    }
}
