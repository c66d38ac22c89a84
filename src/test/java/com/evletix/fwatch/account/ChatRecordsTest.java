/*
 * Checks that clearing chat records from the settings screen empties both the tchat table and the
 * chat manager's in-memory message list. The backend sends a message as watch 20001, and the test
 * waits until it is stored. It then confirms the clear dialog through the SettingsTest helpers.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SettingActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** Clearing the chat records from the settings screen (a class of its own: the chat session is per JVM). */
@RunWith(RobolectricTestRunner.class)
public class ChatRecordsTest {

    private static long chatRows() {
        // Counts rows through the chat manager's own database handle, so it sees exactly what the
        // app wrote.
        return DatabaseUtils.queryNumEntries(ChatManager.getInstance().dbManager.store.db, "tchat");
    }

    @Test
    public void clearChatRecords() {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        Phone.waitUntil("the chat session", () -> BackendServer.isChatOnline("13800000000"));
        BackendServer.sendFromWatch(20001, "爸爸你好");
        // Runs the wait at most three times: it stops as soon as a row exists and rethrows the
        // third AssertionError.
        for (int i = 0; chatRows() == 0; i++) { // the contacts' first pinyin sync can hold the phone up to a minute
            try {
                Phone.waitUntil("the watch's message stored", () -> chatRows() > 0);
            } catch (AssertionError e) {
                if (i == 2) {
                    throw e;
                }
            }
        }

        SettingActivity settings = SettingsTest.openSettings(main);
        settings.findViewById(R.id.rl_clean_record).performClick();
        // The dialog is confirmed by its OK text.
        SettingsTest.confirm(settings, settings.getString(R.string.clean_chatRecords_ok));
        assertEquals(0, chatRows());
        assertTrue(ChatManager.getInstance().messages.isEmpty());
        assertEquals(settings.getString(R.string.clean_success), ShadowToast.getTextOfLatestToast());
    }
}
