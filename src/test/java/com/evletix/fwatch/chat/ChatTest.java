/*
 * Runs one friend conversation end to end. Text and a face are sent from the chat screen and
 * checked in the friend's waiting-message queue on the backend. The list's sending marks confirm
 * that both were sent. A reply from the friend shows in the open chat. A message from the watch
 * instead raises a notification and a badge. The notification's content intent is then replayed to
 * build the chat it opens.
 */
package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.view.ExpressionGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ChatTest {
    /** Text and a face go out and are marked sent; replies show in the open chat, others notify. */
    @Test
    public void sendTextAndFaceAndReceive() {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        MainActivity main = Talk.login(2);
        ChatActivity chat = Talk.openChat(main, "小红妈妈");
        // With no text in the box the send button is GONE, so text must be set before clicking it.
        assertEquals("an empty text has no send button", View.GONE, chat.findViewById(R.id.send_btn).getVisibility());

        ((EditText) chat.findViewById(R.id.chat_edit_box)).setText("今天几点放学？");
        chat.findViewById(R.id.send_btn).performClick();
        chat.findViewById(R.id.chat_express).performClick();
        // The face grid is not in the hierarchy until the panel opens, hence the wait on the decor
        // view.
        Phone.waitUntil("the faces", () -> Phone.find(chat.getWindow().getDecorView(), ExpressionGridView.class) != null);
        GridView faces = Phone.find(chat.getWindow().getDecorView(), ExpressionGridView.class);
        // The first face is sent as "[Face:ID=1|Text=微笑]", as the next assertion expects.
        faces.performItemClick(faces.getChildAt(0), 0, 0);

        int me = BackendServer.userId(Talk.ME);
        Phone.waitUntil("both at the friend", () -> BackendServer.waitingMessages(Talk.HONG).size() == 2);
        assertEquals(List.of(me + ":今天几点放学？", me + ":[Face:ID=1|Text=微笑]"), BackendServer.waitingMessages(Talk.HONG));
        ListView list = (ListView) chat.findViewById(R.id.chat_main);
        // sendMarks gives one visibility per own message; INVISIBLE for both means both left the
        // sending state.
        Phone.waitUntil("both marked sent", () -> Talk.sendMarks(list).equals(List.of(View.INVISIBLE, View.INVISIBLE)));
        assertEquals("", ((EditText) chat.findViewById(R.id.chat_edit_box)).getText().toString());

        BackendServer.sendMessage(Talk.HONG, Talk.ME, "四点半");
        Phone.waitUntil("the reply in the chat", () -> Phone.texts(list).contains("四点半"));

        // This message comes from the watch, not the friend whose chat is open, so it goes to
        // notification 102 and to the talk tab's unread badge.
        BackendServer.sendFromWatch(20001, "我到家了");
        NotificationManager nm = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitUntil("the notification", () -> shadowOf(nm).getNotification(102) != null);
        // The badge's "1" is searched among the texts of the talk tab's parent view.
        Phone.waitUntil("the badge", () -> Phone.texts((View) main.findViewById(R.id.main_tab_talk).getParent()).contains("1"));
        Notification n = shadowOf(nm).getNotification(102);
        // The notification's pending intent is replayed as a fresh ChatActivity, which must show
        // the watch's name and its message.
        ChatActivity watchChat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        assertTrue(Phone.texts(watchChat.getWindow().getDecorView()).containsAll(List.of("小明", "我到家了")));
    }
}
