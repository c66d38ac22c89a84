/*
 * Covers remote listening, opened from position 5 of the home grid's first page. openListening
 * resets the backend, sets watch 20001 online or offline, logs in and waits for the command
 * socket, then opens the listening screen. When online, the test follows the call the screen
 * starts, sends the outgoing-call broadcast, and drives the call state off-hook then idle. It
 * expects commands 1 then 32 and the ended tip. When offline, it expects a popup with the failure
 * text.
 */
package com.evletix.fwatch.watch;

import static com.evletix.fwatch.watch.Screens.DEMO;
import static com.evletix.fwatch.watch.Screens.PASSWORD;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.WatchListenActivity;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import backend.BackendServer;

/** Remote listening: the watch is told (command 1), the phone calls it, and is told to stop (32). */
@RunWith(RobolectricTestRunner.class)
public class WatchListenTest {
    @Test
    public void theWatchListensWhileThePhoneCallsIt() {
        WatchListenActivity listen = openListening(true);
        Phone.waitUntil("the call to the watch", () -> {
            // Each poll takes the next started activity, so earlier Intents are consumed and
            // passed over until the call to the watch's number shows up.
            Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return call != null && Intent.ACTION_CALL.equals(call.getAction())
                    && "tel:13900000001".equals(call.getDataString());
        });
        Intent dialed = new Intent("android.intent.action.NEW_OUTGOING_CALL");
        // The broadcast reports the watch's number as the number being dialled.
        dialed.putExtra("android.intent.extra.PHONE_NUMBER", "13900000001");
        RuntimeEnvironment.getApplication().sendBroadcast(dialed);
        // The condition is true at once, so this returns after a single check.
        Phone.waitUntil("the broadcast", () -> true);
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE));
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Going off-hook and then back to idle marks the call as ended.
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        Phone.waitUntil("the watch told to stop", () -> BackendServer.watchCommands(20001).contains(32));
        // LinkedHashSet drops repeats but keeps first-seen order, so [1, 1, 32] passes as [1, 32],
        // while 32 logged before 1 fails.
        assertEquals(Arrays.asList(1, 32), new ArrayList<>(new LinkedHashSet<>(BackendServer.watchCommands(20001))));
        // The tip must read "监听已结束" (listening ended).
        assertEquals("监听已结束", ((TextView) listen.findViewById(R.id.listen_tip)).getText().toString());
    }

    @Test
    public void aWatchOffLineCannotListen() {
        openListening(false);
        Phone.waitUntil("the failure", () -> {
            PopupWindow shown = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // The popup must show "手表不在线，无法监听" (watch offline, cannot listen).
            return shown != null && Phone.texts(shown.getContentView()).contains("手表不在线，无法监听");
        });
    }

    /** Logs in and taps the listening entry on the home screen (the watch on or off line). */
    private static WatchListenActivity openListening(boolean watchOnLine) {
        Phone.boot();
        BackendServer.reset();
        BackendServer.setWatchOnline(20001, watchOnLine);
        MainActivity main = Screens.login(DEMO, PASSWORD);
        Screens.waitForWatches(main, "小明");
        // The backend must see DEMO's command connection before the entry is tapped.
        Phone.waitUntil("the command socket", () -> BackendServer.isCmdOnline(DEMO));
        GridView first = (GridView) ((android.view.ViewGroup) main.findViewById(R.id.viewPager)).getChildAt(0);
        // Position 5 is tapped with R.string.watch_listen as the item id.
        first.performItemClick(null, 5, R.string.watch_listen);
        Screens.leaveHome();
        return Phone.next(WatchListenActivity.class);
    }
}
