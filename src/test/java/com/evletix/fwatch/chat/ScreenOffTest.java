/*
 * Checks that a message still arrives while the screen is off and the chat connection is refused.
 * With the screen off and the user's chat sign-in refused, the app schedules an alarm. Firing that
 * alarm by hand makes the app poll, and the poll turns the waiting message into a notification.
 * Lost-connection broadcasts are counted from the moment the screen goes off. Once the chat is
 * reachable and the screen is on again, the message shows in the chats list.
 */
package com.evletix.fwatch.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.rs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class ScreenOffTest {
    /** With the screen off and the chat unreachable, the poll finds the waiting message and notifies. */
    @Test
    public void pollsWhileScreenOff() {
        Phone.boot();
        Talk.friendOfMe(Talk.HONG, "小红妈妈");
        MainActivity main = Talk.login(2);
        Context app = RuntimeEnvironment.getApplication();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        int[] disconnects = new int[1]; // how many times the chat connection is told lost from now on
        // Registered only after the screen-off broadcast, so the count covers the refused sign-ins
        // and nothing before them.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                disconnects[0]++;
            }
        }, new IntentFilter("DISCONNECT"));
        // From here the backend refuses the user's chat sign-in, and the session drops.
        BackendServer.setChatReachable(Talk.ME, false);
        Phone.waitUntil("the chat connection gone", () -> !BackendServer.isChatOnline(Talk.ME));
        // The message waits on the backend, since no chat session can deliver it.
        BackendServer.sendMessage(Talk.HONG, Talk.ME, "睡了吗");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Phone.waitUntil("the poll alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Robolectric never fires alarms by itself; firing the scheduled one starts the poll.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The poll's result is notification 1001.
        Phone.waitUntil("the new-message notification", () -> shadowOf(nm).getNotification(1001) != null);

        // each sign-in refused, the app spends its three quick retries, then waits a minute: no connect is under way
        Phone.waitUntil("the retries spent", () -> disconnects[0] == 4);
        BackendServer.setChatReachable(Talk.ME, true);
        // After the counted disconnects, making the chat reachable and turning the screen on must
        // bring the message into the chats list.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Talk.showTalkPage(main, R.id.radio0);
        Phone.waitUntil("the message after the screen came on",
                () -> Phone.texts(main.findViewById(R.id.lv_message)).contains("睡了吗"));
    }
}
