/*
 * Checks both ways a parent adds a guardian from the watch's detail screen: choosing an accepted
 * friend from the bind list, and typing another account's number in a popup. The backend seeds
 * FRIEND as an accepted friend of DEMO, while OTHER is only a registered account. Each step passes
 * once the backend has sent exactly one command, 16, to that account.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.WatchBindToContactActivity;
import com.evletix.fwatch.activity.WatchDetailActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;

import java.util.Collections;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** A guardian makes a friend, and then a typed number, guardians of the watch too (command 16 tells them). */
@RunWith(RobolectricTestRunner.class)
public class WatchGuardiansTest {
    /**
     * Both numbers are account keys for BackendServer; OTHER is never made DEMO's friend, so it
     * can only be added by typing it.
     */
    private static final String FRIEND = "13811110001";
    private static final String OTHER = "13811110002";

    @Test
    public void aFriendAndATypedNumberBecomeGuardians() {
        Phone.boot();
        BackendServer.addAccount(FRIEND, PASSWORD, "李阿姨");
        BackendServer.requestFriend(FRIEND, DEMO, "我是李阿姨");
        BackendServer.answerFriendRequest(DEMO, FRIEND, true);
        BackendServer.addAccount(OTHER, PASSWORD, "王叔叔");
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明");
        // The friend must be in ChatManager before the bind list is opened.
        Phone.waitUntil("the friend in the address book",
                () -> ChatManager.getInstance().getFriendByUserId(BackendServer.userId(FRIEND)) != null);
        FancyCoverFlow covers = main.findViewById(R.id.fancyCoverFlow);
        // The click passes 0 as the item id; Phone.next then picks up the detail screen directly.
        covers.performItemClick(covers.getSelectedView(), covers.getSelectedItemPosition(), 0);
        WatchDetailActivity detail = Phone.next(WatchDetailActivity.class);
        Phone.waitUntil("the details", () -> Phone.texts(detail.getWindow().getDecorView()).contains("13900000001"));
        detail.findViewById(R.id.bind_to_friend).performClick();
        WatchBindToContactActivity bind = Phone.next(WatchBindToContactActivity.class);

        ListView friends = bind.findViewById(R.id.contact_list);
        Phone.waitUntil("the friend to bind", () -> Phone.texts(friends).contains("李阿姨"));
        // Row 0 is taken to be the friend's row once its name shows in the list.
        friends.getChildAt(0).findViewById(R.id.btn_bind).performClick();
        // Comparing with a singleton list requires exactly one command, 16, and nothing else.
        Phone.waitUntil("the friend told by command 16", () -> BackendServer.commandsTo(FRIEND).equals(Collections.singletonList(16)));
        // The row's second text becomes "已绑定" (bound).
        assertEquals("已绑定", Phone.texts(friends.getChildAt(0)).get(1));

        bind.findViewById(R.id.ll_bind).performClick();
        // The typed-number popup is found as the latest PopupWindow recorded by the application's
        // shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.valitate)).setText(OTHER);
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        Phone.waitUntil("the number's owner told by command 16", () -> BackendServer.commandsTo(OTHER).equals(Collections.singletonList(16)));
        // The toast "绑定成功" confirms the typed number was bound.
        assertEquals("绑定成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
