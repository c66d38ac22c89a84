/*
 * Process-wide singleton that keeps shared player state in public fields and builds the custom
 * music notification. showNotification scales the cover to 80x80 and fills a RemoteViews layout
 * with the title and a play or pause icon. It wires the buttons to the activity and to broadcasts
 * whose mode extra is play, cancel, next or last, then posts the notification under id 100.
 * cancelNotification removes that id, and it acts only after showNotification has run.
 * sendServiceCommand forwards a message code and the current position to MusicService.
 */
package com.evletix.player.notification;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evletix.player.R;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.bean.MusicResource;
import com.evletix.player.bean.Playlist;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.StringUtil;

import java.math.BigDecimal;
import java.util.ArrayList;

public class NotificationHelper {
    private static NotificationHelper instance;

    /**
     * The second null test inside the class lock means two threads racing past the first test
     * still create only one instance.
     */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    private NotificationHelper() {
    }

    /**
     * showNotification reads this field, not the parameter of updateNotification, to choose
     * between the pause and play icon.
     */
    public boolean playing = true;
    public Bitmap cover;
    public ArrayList<MusicItem> playlist;
    public int position;
    public String currentTitle;

    public MusicResource resource;


    public boolean hidden = false;

    public boolean notifyEnabled = true;


    public boolean autoPlay = true;
    public boolean prepared;

    public String playMode;

    // 通知栏当前显示的歌名、封面和播放状态 (MusicService 维护)
    public String notifyTitle;
    public Bitmap coverBitmap;
    public boolean notifyPlaying;

    /**
     * Decodes the default drawable once and reuses it until it is recycled; a decoding failure is
     * printed and the current, possibly null, cover is returned.
     */
    public final Bitmap loadDefaultCover(Context mContext) {
        try {
            if (cover == null || cover.isRecycled()) {
                cover = BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.player_fwatch512);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cover;
    }

    /**
     * scaledCover is what the notification shows; ownsScaledCover is true only when this class
     * created that bitmap, so a caller's bitmap is never recycled here.
     */
    private Bitmap scaledCover;
    private boolean ownsScaledCover;
    private RemoteViews notificationView;
    private NotificationManager mNotificationManager;

    public final void sendServiceCommand(int msg, Context context) {
        // 创建意图对象
        Intent intent = new Intent(context, MusicService.class);
        // 传递值
        intent.putExtra("msg", msg);
        // Every command carries the current position field, which updateFromPlaylist sets.
        intent.putExtra("position", position);
        // 向音乐服务发出命令
        context.startService(intent);
    }

    public final void showNotification(Bitmap cover, String title, Application app) {
        // An empty title skips everything and leaves any earlier notification as it was.
        if (!StringUtil.isEmpty(title)) {
            // The previous scaled copy is recycled before a new one is made, but only if this
            // class created it.
            if (ownsScaledCover && scaledCover != null && !scaledCover.isRecycled()) {
                scaledCover.recycle();
                scaledCover = null;
            }
            ownsScaledCover = false;
            // Covers wider or taller than 80 are scaled; smaller ones and null are used as given.
            if (cover != null && (cover.getHeight() > 80 || cover.getWidth() > 80)) {
                float w;
                float h;
                if (cover.getWidth() < 80 && cover.getHeight() < 80) {
                    scaledCover = cover;
                } else {
                    // Each factor is 80 divided by that side, cut to four decimals, so a 200x100
                    // cover gets 0.4 and 0.8 and becomes 80x80, without keeping its aspect ratio.
                    w = new BigDecimal(80).divide(new BigDecimal(cover.getWidth()), 4, BigDecimal.ROUND_DOWN).floatValue();
                    h = new BigDecimal(80).divide(new BigDecimal(cover.getHeight()), 4, BigDecimal.ROUND_DOWN).floatValue();
                    Matrix matrix = new Matrix();
                    matrix.postScale(w, h);
                    scaledCover = Bitmap.createBitmap(cover, 0, 0, cover.getWidth(), cover.getHeight(), matrix, true);
                    // createBitmap can return the source bitmap itself, so ownership is claimed
                    // only for a new bitmap.
                    ownsScaledCover = scaledCover != cover;
                }

            } else scaledCover = cover;
            Log.i("Notify", "initMusicNotificationBar");
            notificationView = new RemoteViews(app.getPackageName(),
                    R.layout.player_notification_music_small);
            if (scaledCover != null && !scaledCover.isRecycled())
                notificationView.setImageViewBitmap(
                        R.id.iv_cover, scaledCover);
            notificationView.setTextViewText(
                    R.id.tv_music_name, title);
            if (playing) {
                notificationView.setImageViewResource(R.id.ib_music, R.drawable.player_icon_pause_notify_small);
            } else {
                notificationView.setImageViewResource(R.id.ib_music, R.drawable.player_icon_play_notify_small);
            }

            Intent intent = new Intent(app, MusicActivity.class);// 更新界面
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pending1 = PendingIntent.getActivity(app, 5, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.notify,
                    pending1);
            // The four button broadcasts share one action and differ only in the mode extra, which
            // PendingIntent matching ignores; request codes 6, 4, 3 and 1 keep them separate, so
            // FLAG_UPDATE_CURRENT does not overwrite one button's extra with another's.
            Intent intent6 = new Intent();
            intent6
                    .setAction("zmplayer" + ".notifaticon.mucis.action");
            intent6.putExtra("mode", "play");// 继续播放
            PendingIntent pending6 = PendingIntent.getBroadcast(app, 6, intent6,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.ib_music,
                    pending6);

            Intent intent4 = new Intent();
            intent4.setAction("zmplayer" + ".notifaticon.mucis.action");
            intent4.putExtra("mode", "cancel");// 取消动作
            PendingIntent pending4 = PendingIntent.getBroadcast(app, 4, intent4,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.tv_cancel,
                    pending4);

            Intent intentButton3 = new Intent();// 下一首
            intentButton3
                    .setAction("zmplayer" + ".notifaticon.mucis.action");
            intentButton3.putExtra("mode", "next");// next
            PendingIntent pendingButton3 = PendingIntent.getBroadcast(app, 3,
                    intentButton3, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.ib_nextmusic, pendingButton3);

            Intent intentButton1 = new Intent();// 上一首
            intentButton1
                    .setAction("zmplayer" + ".notifaticon.mucis.action");
            intentButton1.putExtra("mode", "last");// last
            PendingIntent pendingButton1 = PendingIntent.getBroadcast(app, 1,
                    intentButton1, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationView.setOnClickPendingIntent(R.id.ib_lastmusic, pendingButton1);


            // The manager is kept so that cancelNotification can remove this same notification.
            mNotificationManager = (NotificationManager) app.getSystemService(
                    Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(app);
            builder.setSmallIcon(R.drawable.player_fwatch512);

            builder.setOngoing(true);

            builder.setContent(notificationView);//布局

            Notification notification = builder.build();
            // Assigning the flags replaces any flags set by the builder with the ongoing flag
            // alone.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            try {
                // Id 100 is shared with cancelNotification; a failure to post is swallowed
                // silently.
                mNotificationManager.notify(100, notification);
            } catch (Exception e2) {

            }
        }
    }

    /**
     * Copies the list reference, the name and the position; a null position throws
     * NullPointerException when it is unboxed into the int field.
     */
    public final void updateFromPlaylist(Playlist playlist) {
        this.playlist = playlist.items;
        this.currentTitle = playlist.name;
        this.position = playlist.position;
    }

    /**
     * Posts the notification and, when not playing, cancels it at once, so a paused state ends
     * with no notification shown.
     */
    public final void updateNotification(
            boolean playing,
            Bitmap cover,
            String title,
            Application context) {
        showNotification(cover, title, context);
        if (!playing) {
            cancelNotification();
        }
    }

    public final void cancelNotification() {
        // Both fields are set only by showNotification, so before the first show with a non-empty
        // title this does nothing.
        if (notificationView != null && mNotificationManager != null) {
            mNotificationManager.cancel(100);
        }
    }

}
