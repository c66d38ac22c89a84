/*
 * Walks the settings screen reached from the account list. It clears a cache file that the test
 * creates and toggles the Wi-Fi-only switch, then checks the switch was stored. It also opens
 * About, loads the help page through the WebEngine shadow, and follows an update download through
 * its notification. openSettings and confirm are shared steps. confirm reads the application's
 * latest popup, so it must run right after the click that raises that popup.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.AboutActivity;
import com.evletix.fwatch.activity.HelpActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SettingActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.PrefsHelper;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/** The settings screen: cache, the Wi-Fi-only switch, About, checking for an update; and the help page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebEngine.class)
public class SettingsTest {

    static SettingActivity openSettings(MainActivity main) {
        main.findViewById(R.id.main_tab_account).performClick();
        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 6, 6); // 设置
        return Phone.next(SettingActivity.class);
    }

    /** Confirms the settings screen's question popup. */
    static void confirm(SettingActivity settings, String question) {
        // The question text is asserted before OK is clicked, so an unexpected popup fails the
        // test instead of being confirmed.
        PopupWindow popup = shadowOf(settings.getApplication()).getLatestPopupWindow();
        assertEquals(question, ((TextView) popup.getContentView().findViewById(R.id.tv_dialog)).getText().toString());
        popup.getContentView().findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void clearCacheAndKeepWifiOnly() throws Exception {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        // The file goes in the temp folder under the app's root directory; setLength gives it 3 ×
        // 1024 × 1024 bytes without writing any data.
        File cached = new File(AppState.rootDir + "temp" + File.separator + "cover.jpg");
        cached.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
            f.setLength(3 * 1024 * 1024);
        }

        SettingActivity settings = openSettings(main);
        TextView size = settings.findViewById(R.id.tv_size);
        // 3 × 1024 × 1024 bytes shows as 3MB, and after clearing it shows as 0KB.
        assertEquals("3MB", size.getText().toString());
        settings.findViewById(R.id.rl_clean_cache).performClick();
        confirm(settings, "确定清除所有缓存数据吗？");
        assertEquals("0KB", size.getText().toString());
        // Clearing removes the file itself, not only the shown size.
        assertTrue(!cached.exists());

        settings.findViewById(R.id.btn_slide).performClick();
        // The toast confirms that the switch turned on.
        assertEquals("已开启仅WiFi下同步", ShadowToast.getTextOfLatestToast());
        settings.finish();
        // Reopening the screen shows that the state was stored: the toggle reads back as on, and
        // preferences hold true under isOnlyWifi.
        SettingActivity again = openSettings(main);
        assertTrue(((com.leaking.slideswitch.ToggleButton) again.findViewById(R.id.btn_slide)).getToggleState());
        assertTrue(PrefsHelper.getPrefs(again).getBoolean("isOnlyWifi", false));
    }

    @Test
    public void aboutAndHelpPage() {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.rl_about_us).performClick();
        AboutActivity about = Phone.next(AboutActivity.class);
        // The About screen must show the app name among its texts.
        assertTrue(Phone.texts(about.getWindow().getDecorView()).contains(about.getString(R.string.app_name)));
        // Both screens are finished so that the account list on the main screen can be tapped
        // again.
        settings.finish();
        about.finish();

        ((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 3, 3); // 帮助
        HelpActivity help = Phone.next(HelpActivity.class);
        // The WebEngine shadow fetches the page on a background thread, so page() stays null until
        // the result is posted to the main looper.
        Phone.waitUntil("the help page", () -> WebEngine.page(help.findViewById(R.id.help)) != null);
        assertTrue(WebEngine.page(help.findViewById(R.id.help)).contains("如何绑定手表？"));
    }

    /** A newer version: offered with its tips and downloaded; the package's signature is checked before install. */
    @Test
    public void updateIsOfferedAndDownloaded() {
        Phone.boot();
        // Version 2.0 on the backend is newer than the installed one, so the check offers an
        // update.
        BackendServer.setAppVersion(2, 0);
        MainActivity main = Phone.login("13800000000", "123456");
        SettingActivity settings = openSettings(main);
        settings.findViewById(R.id.rl_update).performClick();
        PopupWindow[] offer = new PopupWindow[1];
        // The latest popup may at first be a different one, so the wait holds until it has an
        // update_content view.
        Phone.waitUntil("the update offer", () -> (offer[0] = shadowOf(settings.getApplication()).getLatestPopupWindow()) != null
                && offer[0].getContentView().findViewById(R.id.update_content) != null);
        String tips = ((TextView) offer[0].getContentView().findViewById(R.id.update_content)).getText().toString();
        assertTrue(tips, tips.startsWith("1. 修正若干问题"));
        offer[0].getContentView().findViewById(R.id.update_id_ok).performClick();

        // The download reports its progress through notification id 101, which has a custom
        // content view.
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] status = new String[1];
        Phone.waitUntil("the download's end", () -> {
            Notification n = shadowOf(nm).getNotification(101);
            // RemoteViews.apply inflates the notification's view so that its status text can be
            // read.
            View v = n == null ? null : n.contentView.apply(settings, new FrameLayout(settings));
            status[0] = v == null ? null : ((TextView) v.findViewById(R.id.tv_custom_progress_status)).getText().toString();
            // The wait ends when the status starts with 100%.
            return status[0] != null && status[0].startsWith("100%");
        });
        // the whole package came; the stand-in's package is not signed as this app, so it is refused
        assertEquals("下载出错", ShadowToast.getTextOfLatestToast());
    }
}
