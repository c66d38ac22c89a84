package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import android.database.DatabaseUtils;
import android.os.CancellationSignal;

import com.evletix.fwatch.talk.ChatDatabaseHelper;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.PinYinComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /** Contacts of the same name compare equal, so long lists with such names sort (TimSort checks the contract). */
    @Test
    public void sameNamesSortInPinyinOrder() {
        PinYinComparator byPinyin = new PinYinComparator();
        List<ChatFriend> friends = new ArrayList<>();
        for (int i = 0; i < 64; i++) {
            ChatFriend f = new ChatFriend();
            f.setUserId(i);
            f.setPinYin(i % 3 == 0 ? "wangma" : i % 3 == 1 ? "lima" : "li");
            friends.add(f);
        }
        assertEquals(0, byPinyin.compare(friends.get(0), friends.get(3)));
        Collections.shuffle(friends, new java.util.Random(7));
        Collections.sort(friends, byPinyin);
        assertEquals("li", friends.get(0).getPinYin());
        assertEquals("wangma", friends.get(63).getPinYin());
    }

    /**
     * The friends sync saves a friend while an arriving message holds the chat store (querySort):
     * the sync must not take the database first and then wait for the store, or the message's
     * query waits for the database for ever.
     */
    @Test
    public void friendSavedWhileTheStoreIsHeldLeavesTheDatabaseFree() throws Exception {
        ChatDatabaseHelper store = new ChatDatabaseHelper(RuntimeEnvironment.getApplication(), "store.db");
        ChatFriend friend = new ChatFriend();
        friend.setUserId(7);
        Thread sync = new Thread(() -> store.saveFriend(friend));
        CancellationSignal giveUp = new CancellationSignal();
        Timer timer = new Timer();
        synchronized (store) {
            sync.start();
            while (sync.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    giveUp.cancel();
                }
            }, 5000);
            store.db.rawQuery("select count(*) from tsort", null, giveUp).close(); // throws when given up
        }
        timer.cancel();
        sync.join();
        assertEquals(1, DatabaseUtils.queryNumEntries(store.db, "tfriends"));
    }
}
