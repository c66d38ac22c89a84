package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.PinYinComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
