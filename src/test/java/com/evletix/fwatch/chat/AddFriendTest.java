/*
 * Tests friend requests between backend accounts, starting from the talk page. It searches an
 * unknown number and a known one, and sends a request with an edited greeting that the other
 * account accepts through the backend. It then accepts, on the verification screen, a request that
 * a third account sends here. The backend is read directly to check the request text and the
 * friend lists on both sides.
 */
package com.evletix.fwatch.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.AddFriendActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.VerificationActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The tall h900dp screen lays out more rows, so getChildAt(0) on the lists returns a row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AddFriendTest {
    /** An account with no watch: its request, found by phone, reaches the other account; one from another account is accepted here. */
    @Test
    public void askAndAcceptFriends() {
        Phone.boot();
        BackendServer.addAccount(Talk.HONG, "123456", "小红妈妈");
        BackendServer.addAccount(Talk.GANG, "123456", "小刚爸爸");
        MainActivity main = Talk.login(Talk.GANG, 0);
        Talk.showTalkPage(main, R.id.radio1);
        main.findViewById(R.id.ll_new_friend).performClick();
        AddFriendActivity add = Phone.next(AddFriendActivity.class);

        search(add, "13999999999");
        // An unknown number brings up the 无该用户 toast.
        Phone.waitUntil("the not-found answer", () -> "无该用户".equals(ShadowToast.getTextOfLatestToast()));
        search(add, Talk.HONG);
        ListView found = (ListView) add.findViewById(R.id.listview_soft);
        Phone.waitUntil("the found account", () -> Phone.texts(found).contains("小红妈妈"));
        // The first row is the found account. Its add button opens a popup whose greeting is
        // filled in from this account's name.
        found.getChildAt(0).findViewById(R.id.btn_add).performClick();
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals("我是小刚爸爸", ((EditText) dialog.findViewById(R.id.valitate)).getText().toString());
        ((EditText) dialog.findViewById(R.id.valitate)).setText("我是小刚爸爸，周末一起去公园");
        dialog.findViewById(R.id.btn_confirm).performClick();
        Phone.waitUntil("the request at the other account",
                () -> BackendServer.friendRequests(Talk.HONG).equals(List.of("我是小刚爸爸，周末一起去公园")));
        // The other account accepts through the backend, and the acceptance must reach this app,
        // raising its contact count to 1.
        assertEquals(0, BackendServer.answerFriendRequest(Talk.HONG, Talk.GANG, true));
        Phone.waitUntil("the new friend in the list", () -> Talk.contacts() == 1);

        // A request from a third account must raise the badge on the verification entry to 1.
        BackendServer.requestFriend(Talk.ME, Talk.GANG, "我是小明爸爸");
        Phone.waitUntil("the verification badge", () -> Phone.texts(main.findViewById(R.id.ll_verify)).contains("1"));
        main.findViewById(R.id.ll_verify).performClick();
        VerificationActivity verify = Phone.next(VerificationActivity.class);
        View row = ((ListView) verify.findViewById(R.id.tv_content)).getChildAt(0);
        assertTrue(Phone.texts(row).containsAll(List.of("小明爸爸", "我是小明爸爸")));
        row.findViewById(R.id.btn_positive).performClick();
        Phone.waitUntil("the accepted friend in the list", () -> Talk.contacts() == 2);
        verify.finish();
        add.finish();
        // Switching to another tab and back shows the talk page again, so its list is read after
        // both acceptances.
        Talk.showTalkPage(main, R.id.radio0);
        Talk.showTalkPage(main, R.id.radio1);
        assertTrue(Phone.texts(main.findViewById(R.id.explistview)).containsAll(List.of("小红妈妈", "小明爸爸")));
        // The backend lists each friend as the number followed by a colon.
        assertEquals(List.of(Talk.GANG + ":"), BackendServer.friends(Talk.ME));
        assertEquals(List.of(Talk.GANG + ":"), BackendServer.friends(Talk.HONG));
    }

    private static void search(AddFriendActivity add, String number) {
        ((EditText) add.findViewById(R.id.edit_search)).setText(number);
        add.findViewById(R.id.btn_text).performClick();
    }
}
