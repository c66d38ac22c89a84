/*
 * Exercises the player module on packages laid out as the store's download would leave them.
 * downloaded writes an XOR-coded zip under the user directory and saves the local-app record. song
 * and the card test register media info with ShadowMediaPlayer, so the unpacked audio has a
 * duration. playLocal opens local content and taps a row's play button. The first test follows a
 * playlist through MusicActivity, the home cover window and the notification's buttons; the second
 * checks a card package's page counter. PhonePlayer shadows MediaPlayer for every test in the
 * class.
 */
package com.evletix.fwatch.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SoftListLocalActivity;
import com.evletix.fwatch.adapter.AppListAdapter;
import com.evletix.fwatch.data.AppDetail;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.player.activity.CardActivity;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.FileUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/** The player module: a downloaded playlist in MusicActivity, its notification and home cover; a card package. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhonePlayer.class)
public class PlayerTest {

    /**
     * Encodes a 200x200 single-color bitmap as JPEG bytes in memory, for use as zip entries.
     */
    private static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Leaves a package as the store's download does: the zip (its files XOR-coded with the app id, as
     * packages are served) at the app's download path, and the local-app record.
     */
    private static void downloaded(String itemId, String appId, String name, int appType, Map<String, byte[]> files)
            throws Exception {
        // The user directory string is followed by the item id, a separator and appId.zip: for
        // item 42 and app 901 it ends in 42, a separator and 901.zip.
        String path = FileUtils.getUserDirectory(UserManager.getInstance().userId) + itemId + File.separator + appId + ".zip";
        // The directory must exist first, or the FileOutputStream below fails.
        new File(path).getParentFile().mkdirs();
        // The key is the app id's UTF-8 bytes; for "901" that is three bytes, so byte i is XORed
        // with key[i % 3].
        byte[] key = appId.getBytes(StandardCharsets.UTF_8);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(path))) {
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                // Cloning leaves the caller's map with its plain bytes; XOR with the same key
                // gives them back.
                byte[] data = f.getValue().clone();
                for (int i = 0; i < data.length; i++) {
                    data[i] ^= key[i % key.length];
                }
                zip.putNextEntry(new ZipEntry(f.getKey()));
                zip.write(data);
                zip.closeEntry();
            }
        }
        // The record is parsed from JSON; app_type is 1 for the songs and 3 for the card package.
        AppDetail detail = new Gson().fromJson("{\"app_id\":\"" + appId + "\",\"app_name\":\"" + name
                + "\",\"icon_url\":\"\",\"type\":\"common\",\"app_type\":" + appType + ",\"charge\":0,\"show_type\":2,"
                + "\"smartinfo\":{\"app_size\":4096,\"version\":1,\"version_name\":\"1.0\"}}", AppDetail.class);
        // Registers the package with the local-app DAO, pointing at the zip path and the item id.
        FWApplication.getInstance().getLocalAppDao().saveLocalApp(detail, path, "common", itemId);
    }

    private static Map<String, byte[]> song(String title, String audio) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        // The config is JSON: type 1, a title, the audio file name, and one 480x800 page whose
        // background is the audio name plus .jpg.
        files.put("config.xml", ("{\"type\":1,\"title\":\"" + title + "\",\"audio\":\"" + audio + "\",\"lrc\":\"none.txt\","
                + "\"data\":[{\"width\":480,\"height\":800,\"bg\":\"" + audio + ".jpg\"}]}").getBytes(StandardCharsets.UTF_8));
        // The audio is 2048 zero bytes; only the media info below gives it a length.
        files.put(audio, new byte[2048]);
        files.put(audio + ".jpg", jpeg(Color.YELLOW));
        // the phone's decoder plays what the package unpacks
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.tempDir + audio), new ShadowMediaPlayer.MediaInfo(185000, 0));
        return files;
    }

    /** From the account tab to the local apps, then taps the app's play button on row 'row'. */
    private static void playLocal(MainActivity main, int row) {
        main.findViewById(R.id.main_tab_account).performClick();
        // The row is tapped by its visible text, so its position in the account list does not
        // matter.
        Phone.tapText(main.findViewById(R.id.account_list), "本地内容");
        SoftListLocalActivity local = Phone.next(SoftListLocalActivity.class);
        // Confirms that local content opened on its apps tab.
        assertEquals("应用", ((TextView) local.findViewById(R.id.radio0)).getText().toString());
        // The list is found by its adapter's type, not by id.
        ListView list = find(local.getWindow().getDecorView(), AppListAdapter.class);
        // Builds row 'row' through the adapter and clicks its play button.
        View item = list.getAdapter().getView(row, null, list);
        item.findViewById(R.id.ib_cmd_mobile).performClick();
    }

    /**
     * Searches the view tree depth first for the first ListView whose adapter is an instance of
     * the given class, and returns null if there is none.
     */
    static ListView find(View v, Class<?> adapter) {
        if (v instanceof ListView && adapter.isInstance(((ListView) v).getAdapter())) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = find(((ViewGroup) v).getChildAt(i), adapter);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The player's notification as the status bar shows it. */
    private static View notificationBar(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is looked up by id 100; once it is cancelled the lookup gives
        // null, and so does the method.
        Notification n = shadowOf(nm).getNotification(100);
        // Each call inflates the notification's current RemoteViews again, so callers call it anew
        // to see updates.
        return n == null ? null : n.contentView.apply(context, new FrameLayout(context));
    }

    private static int picture(View bar, int id) {
        // Returns the resource id the drawable was created from, which tells the pause and play
        // icons apart.
        return shadowOf(((ImageView) bar.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playlistPlaysWithHomeCoverAndNotificationButtons() throws Exception {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        // Both songs share item 42, and row 0 is expected to play the first of them.
        downloaded("42", "901", "小星星", 1, song("小星星", "star.mp3"));
        downloaded("42", "902", "两只老虎", 1, song("两只老虎", "tiger.mp3"));

        playLocal(main, 0);
        MusicActivity music = Phone.next(MusicActivity.class);
        TextView title = music.findViewById(com.evletix.player.R.id.tv_musictitle);
        // Playback starts asynchronously, so the test waits for the title.
        Phone.waitUntil("the first song playing", () -> "小星星".contentEquals(title.getText()));
        TextView length = music.findViewById(com.evletix.player.R.id.tv_alltime);
        // 185000 ms must be shown as 3:05.
        Phone.waitUntil("its length", () -> "3:05".contentEquals(length.getText()));
        // Finishing the player returns to the home screen while the music keeps playing.
        music.finish();

        // on the home screen the rotating cover shows while music plays; a tap opens the player
        ShadowWindowManagerImpl windows = Shadow.extract(main.getApplication().getSystemService(Context.WINDOW_SERVICE));
        // A one-element array lets the lambda keep the view it found.
        View[] cover = new View[1];
        Phone.waitUntil("the home cover", () -> (cover[0] = windows.getViews().stream()
                .filter(v -> v.findViewById(R.id.iv_cover) != null).findFirst().orElse(null)) != null
                && cover[0].getVisibility() == View.VISIBLE);
        // A set animation marks the cover as rotating.
        assertTrue(cover[0].findViewById(R.id.iv_cover).getAnimation() != null);
        cover[0].performClick();
        MusicActivity again = Phone.next(MusicActivity.class);

        // in the background the player keeps a notification; its buttons reach the service
        Phone.screen(again).pause().stop();
        View bar = notificationBar(again);
        assertEquals("小星星", ((TextView) bar.findViewById(com.evletix.player.R.id.tv_music_name)).getText().toString());
        // While playing, the button shows the pause icon.
        assertEquals(com.evletix.player.R.drawable.player_icon_pause_notify_small, picture(bar, com.evletix.player.R.id.ib_music));
        bar.findViewById(com.evletix.player.R.id.ib_music).performClick();
        // Pausing hides the home cover and switches the icon to play.
        Phone.waitUntil("paused", () -> cover[0].getVisibility() == View.GONE && picture(notificationBar(again),
                com.evletix.player.R.id.ib_music) == com.evletix.player.R.drawable.player_icon_play_notify_small);
        // Next moves to the second song, which plays with the pause icon shown again.
        notificationBar(again).findViewById(com.evletix.player.R.id.ib_nextmusic).performClick();
        Phone.waitUntil("the second song playing", () -> "两只老虎".contentEquals(((TextView) notificationBar(again)
                .findViewById(com.evletix.player.R.id.tv_music_name)).getText()) && picture(notificationBar(again),
                com.evletix.player.R.id.ib_music) == com.evletix.player.R.drawable.player_icon_pause_notify_small);
        // 关闭 pauses the running player, then stops it: no second one is started by the pause
        notificationBar(again).findViewById(com.evletix.player.R.id.tv_cancel).performClick();
        // Close must finish the activity and remove the notification, leaving no MusicService
        // running.
        Phone.waitUntil("the player closed", () -> again.isFinishing() && notificationBar(again) == null);
        assertFalse(Phone.running(MusicService.class));
    }

    @Test
    public void cardPackageShowsItsPages() throws Exception {
        Phone.boot();
        MainActivity main = Phone.login("13800000000", "123456");
        Map<String, byte[]> files = new LinkedHashMap<>();
        // Type 3 config: one 480x800 set with background bg.jpg and two pages, each an image with
        // one audio file.
        files.put("config.xml", ("{\"type\":3,\"title\":\"识字卡片\",\"data\":[{\"width\":480,\"height\":800,\"bg\":\"bg.jpg\","
                + "\"pages\":[{\"image\":\"p1.jpg\",\"audios\":[\"p1.mp3\"]},{\"image\":\"p2.jpg\",\"audios\":[\"p2.mp3\"]}]}]}")
                .getBytes(StandardCharsets.UTF_8));
        files.put("bg.jpg", jpeg(Color.WHITE));
        files.put("p1.jpg", jpeg(Color.RED));
        files.put("p2.jpg", jpeg(Color.BLUE));
        for (String audio : new String[] {"p1.mp3", "p2.mp3"}) {
            files.put(audio, new byte[1024]);
            // Each page's audio is given 3000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileUtil.tempDir + audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        downloaded("43", "3001", "识字卡片", 3, files);

        playLocal(main, 0);
        CardActivity card = Phone.next(CardActivity.class);
        TextView page = card.findViewById(com.evletix.player.R.id.page);
        // The counter shows the current page as "1/", while all_page holds the total.
        Phone.waitUntil("the first page", () -> "1/".contentEquals(page.getText()));
        assertEquals("2页", ((TextView) card.findViewById(com.evletix.player.R.id.all_page)).getText().toString());
        assertTrue(((ImageView) card.findViewById(com.evletix.player.R.id.play)).getDrawable() != null);
        View next = card.findViewById(com.evletix.player.R.id.next);
        // A single ACTION_DOWN at (1,1) on the next button turns the page, with no ACTION_UP
        // needed.
        next.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals("2/", page.getText().toString());
    }
}
