package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatHistoryTest {
    /** Messages kept while offline are stored at sign-in; the chat shows the last ten, a pull the older ones. */
    @Test
    public void olderMessagesOnPull() throws InterruptedException {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        for (int i = 1; i <= 12; i++) {
            BackendServer.sendMessage(Talk.HONG, Talk.ME, "第" + i + "条");
            if (i == 2) {
                Thread.sleep(1100); // the stand-in stamps messages to the second
            }
        }
        ChatActivity chat = Talk.openChat(Talk.login(2), "小红妈妈");
        ListView list = (ListView) chat.findViewById(R.id.chat_main);
        Phone.waitUntil("the last ten", () -> Phone.texts(list).contains("第12条"));
        List<String> shown = Phone.texts(list);
        assertTrue(shown.toString(), shown.contains("第3条") && !shown.contains("第2条"));

        chat.onRefreshHead();
        Phone.waitUntil("the older ones", () -> Phone.texts(list).contains("第1条"));
        assertTrue(Phone.texts(list).containsAll(List.of("第1条", "第2条", "第12条")));
        chat.onRefreshHead();
        assertEquals(12, Phone.texts(list).stream().filter(t -> t.matches("第\\d+条")).count());
    }

    /** Kept messages from two friends at a sign-in (after the connection broke): the open chat takes only its friend's. */
    @Test
    public void signInKeepsOtherFriendsMessagesOutOfTheOpenChat() {
        Phone.boot();
        BackendServer.reset();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        Talk.friendOfMe(Talk.GANG, "小刚爸爸");
        ChatActivity chat = Talk.openChat(Talk.login(3), "小红妈妈");
        ListView list = (ListView) chat.findViewById(R.id.chat_main);

        BackendServer.dropChat(Talk.ME); // the app signs in again; what comes meanwhile waits for that sign-in (2002)
        assertEquals(0, BackendServer.sendMessage(Talk.GANG, Talk.ME, "小刚的消息"));
        assertEquals(0, BackendServer.sendMessage(Talk.HONG, Talk.ME, "小红的消息"));
        assertEquals(2, BackendServer.waitingMessages(Talk.ME).size());
        Phone.waitUntil("the sign-in's messages", () -> Phone.texts(list).contains("小红的消息"));
        assertFalse(Phone.texts(list).toString(), Phone.texts(list).contains("小刚的消息"));
    }
}
