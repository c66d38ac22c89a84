package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;

import backend.BackendServer;

/** The chat tests' steps: the demo user's friends made on the stand-in, rows tapped, chats opened. */
final class Talk {
    static final String ME = "13800000000";
    static final String HONG = "13800000001";
    static final String GANG = "13800000002";

    private Talk() {
    }

    /** An account that is the demo user's friend: the demo user asked (from another phone), it accepted. */
    static void friendOfMe(String mobile, String nickname) {
        BackendServer.addAccount(mobile, "123456", nickname);
        assertEquals(0, BackendServer.requestFriend(ME, mobile, "我是小明爸爸"));
        assertEquals(0, BackendServer.answerFriendRequest(mobile, ME, true));
    }

    /** Logs the demo user in and waits until its chat session is up and its contacts (watches, friends, groups) synced. */
    static MainActivity login(int contacts) {
        return login(ME, contacts);
    }

    /** Logs the account in (password 123456) and waits as login(contacts) does. */
    static MainActivity login(String mobile, int contacts) {
        MainActivity main = Phone.login(mobile, "123456");
        Phone.waitUntil("the chat session", () -> BackendServer.isChatOnline(mobile));
        // the sync names the contacts in pinyin; the first conversion loads the whole ICU
        // transliterator, which under Robolectric can take most of a minute on a busy machine
        for (int i = 0; i < 3; i++) {
            try {
                Phone.waitUntil("the contacts", () -> contacts() == contacts);
                break;
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }
        return main;
    }

    static int contacts() {
        ChatManager cm = ChatManager.getInstance();
        return cm.mobileFriends.size() + cm.otherFriends.size() + cm.groups.size();
    }

    /** The talk tab's page (R.id.radio0 messages, R.id.radio1 contacts), shown. */
    static void showTalkPage(MainActivity main, int radioId) {
        main.findViewById(R.id.main_tab_talk).performClick();
        main.findViewById(radioId).performClick();
        Phone.waitUntil("the page", () -> true);
    }

    /** The contacts page, freshly shown (the list is refilled each time the page comes up). */
    static AbsListView showContacts(MainActivity main) {
        showTalkPage(main, R.id.radio0);
        showTalkPage(main, R.id.radio1);
        return (AbsListView) main.findViewById(R.id.explistview);
    }

    /** Taps the list row that shows the text (as a finger on it would). */
    static void clickRow(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Phone.texts(row).contains(text)) {
                list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(i));
                return;
            }
        }
        fail("no row shows " + text + " in " + Phone.texts(list));
    }

    /** The visibility of each own message's sending mark (shown while sending, hidden once sent). */
    static List<Integer> sendMarks(ListView chatList) {
        List<Integer> marks = new ArrayList<>();
        for (int i = 0; i < chatList.getChildCount(); i++) {
            View mark = chatList.getChildAt(i).findViewById(R.id.iv_anim_right);
            if (mark != null && chatList.getChildAt(i).findViewById(R.id.rl_send_right).getVisibility() == View.VISIBLE) {
                marks.add(mark.getVisibility());
            }
        }
        return marks;
    }

    /** Contacts page, the friend's row, "send message": the chat with the friend. */
    static ChatActivity openChat(MainActivity main, String name) {
        showContacts(main);
        clickRow((AbsListView) main.findViewById(R.id.explistview), name);
        FriendDetailActivity detail = Phone.next(FriendDetailActivity.class);
        detail.findViewById(R.id.send_message).performClick();
        return Phone.next(ChatActivity.class);
    }
}
