/*
 * Plays a playlist of packed music resources as a started service, driven by integer commands in
 * the "msg" extra that come from the notification receiver and from the service itself through
 * NotificationHelper. onStartCommand syncs the playlist and position from the NotificationHelper
 * singleton, starts a DecodeTask when the selected track changed and then applies the command.
 * DecodeTask loads the resource off the main thread, and its onPostExecute prepares and starts the
 * MediaPlayer or, on failure, skips ahead while retryCount lasts. The prepared flag on
 * NotificationHelper allows only one decode at a time. broadcastProgress reports state through
 * "fwatch.ACTION_MUSIC" broadcasts and keeps the notification in step with the current title and
 * the playing flag.
 */
package com.evletix.player.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evletix.player.R;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.bean.MusicResource;
import com.evletix.player.image.BitmapUtil;
import com.evletix.player.notification.NotificationHelper;
import com.evletix.player.util.FileUtil;
import com.evletix.player.util.StringUtil;
import com.evletix.player.util.ToastUtil;

import java.util.ArrayList;
import java.util.Random;

/**
 * 播放音乐服务
 * 
 */
public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Values read from the "msg" extra; the play-mode values 4 to 6 and POSITION share this
     * numbering, so every value must stay distinct for the switch in onStartCommand.
     */
    public static final int COMMAND_START = 9;// 播放
    public static final int COMMAND_PAUSE = 1;// 暂停
    public static final int COMMAND_PREIVIOUS = 2;// 上一曲
    public static final int COMMAND_NEXT = 3;// 下一曲
    public static final int MODE_PLAY_LOOP = 4;
    public static final int MODE_PLAY_RANDOM = 5;
    public static final int MODE_PLAY_ONCE = 6;// 单曲播放
    public static final int COMMAND_REPLAY = 8;
    /**
     * It is 0, the value getIntExtra returns when "msg" is absent, so an intent carrying only a
     * position lands in this case and starts playback.
     */
    public static final int POSITION = 0;// 播放位置
    public static final int COMMAND_SEEK = 7;// 拖动监听进度
    private MusicResource decodedMusic;// 当前选中的音乐资源
    private Handler handler;
    /**
     * Used by the notification receiver as the ThrottleUtil window before it will send another
     * next or previous command.
     */
    public static final int DEFAULT_HANDLE_TIMEOUT = 500;
    private NotificationHelper notifier;
    /**
     * Index into playlist of the track being played; it is copied to notifier.position whenever it
     * moves.
     */
    private int index; // 当前选中的音乐播放位置
    private MediaPlayer player;
    private ArrayList<MusicItem> playlist;
    private Thread progressThread;
    /**
     * Holds notifier.currentTitle as it was when the playlist was last copied, so onStartCommand
     * can tell when another list was selected.
     */
    private String lastPlaylistId;
    private int command;
    /**
     * Holds the audioPath of the track last sent to decode, or the resource title when there is no
     * playlist; a matching path skips a new decode.
     */
    private String currentPath;
    private int playMode = MODE_PLAY_LOOP;// 默认列表循环
    /**
     * Number of decode failures that may still be skipped before the service gives up and stops
     * itself.
     */
    private int retryCount;
    @Override
    public void onCreate() {
        // Bound to the main looper, so every rerun of progressUpdater posted through it runs on
        // the main thread.
        handler = new Handler(getMainLooper());
        player = new MediaPlayer();
        notifier = NotificationHelper.getInstance();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(final MediaPlayer mp) {
                // autoNext starts true, so the first completion only clears the flag; each later
                // completion advances with byClick false, which in single-track mode decodes the
                // same index again.
                if (!MusicService.this.autoNext) {
                    playNextMusic(false);
                } else {
                    autoNext = false;
                }
            }
        });
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The command is read before the playlist sync so that the switch below acts on the synced
        // index and list.
        command = intent.getIntExtra("msg", 0);
        // 如果当前正在播放的资源为空，则用当前传过来的资源
        if (StringUtil.isEmpty(notifier.currentTitle)) {
            decodedMusic = notifier.resource;
            retryCount = 1;
        } else {
            // The list is copied again when the title, the position or the list size changed. For
            // example, notifier.position 4 against index 2 copies the list and sets index to 4.
            if ((!StringUtil.isEmpty(lastPlaylistId)
                    && !lastPlaylistId.equals(notifier.currentTitle))
                    || index != notifier.position
                    || (notifier.playlist != null && lastPlaylistSize != notifier.playlist
                            .size())) {
                index = notifier.position;
                lastPlaylistId = notifier.currentTitle;
                lastPlaylistSize = notifier.playlist.size();
                playlist = notifier.playlist;
            } else if (StringUtil.isEmpty(lastPlaylistId)) {
                lastPlaylistId = notifier.currentTitle;
                playlist = notifier.playlist;
                index = notifier.position;
            }
            // One retry is allowed per track in the list, or exactly one when a lone resource is
            // played.
            retryCount = playlist.size();
        }

        if (playlist != null && playlist.size() == 0) {// 如果播放列表无歌曲，直接退出
           
                ToastUtil.show(this, getString(R.string.player_no_music));
        } else {
            // 传入歌曲的index
            index = intent.getIntExtra("position", notifier.position);
            // The requested position is clamped to the last track; for example, position 7 in a
            // list of 5 becomes 4.
            if (playlist != null && index > (playlist.size() - 1)) {
                index = playlist.size() - 1;
            }
            // A negative position (including -1 after clamping an empty list) skips both the
            // decode and the command.
            if (index >= 0) {
                // A new decode starts only when the selected path differs from the one already
                // loaded, so repeated commands for the same track only change the play state.
                if (playlist != null
                        && (StringUtil.isEmpty(currentPath) || !currentPath
                                .equals(playlist.get(index).audioPath))) {
                    currentPath = playlist.get(index).audioPath;
                    startDecode(index);
                    Log.i(TAG, "play1");
                } else if (playlist == null && decodedMusic != null
                        && (StringUtil.isEmpty(currentPath) || !currentPath
                                .equals(decodedMusic.title))) {
                    // startDecode launches a task only when playlist is non-null, so in this
                    // branch it at most shows the too-fast toast while a decode is pending.
                    currentPath = decodedMusic.title;
                    startDecode(index);
                    Log.i(TAG, "play2");
                }

                // The commands run right after startDecode returns, while any decode it launched
                // is still running in the background; the track that is playing at that moment is
                // the old one.
                switch (command) {
                    case POSITION:
                        notifier.playing = true;
                        startPlaybackWithFocus();
                        break;
                // 设置播放、暂停
                    case COMMAND_PAUSE:
                        // Pausing when already paused is a no-op, so the flag and the broadcast
                        // change only on a real transition.
                        if (player.isPlaying()) {
                            player.pause();
                            notifier.playing = false;
                            broadcastProgress(getCurrentTimeText(), duration,
                                    STATE_NORMAL, false);
                        }
                        break;
                    case COMMAND_START:
                        // start() runs before focus is requested; the result of the focus request
                        // is not checked.
                        player.start();
                        notifier.playing = true;
                        broadcastProgress(getCurrentTimeText(), duration,
                                STATE_NORMAL, false);
                        startPlaybackWithFocus();
                        break;
                    // 设置上下首
                    case COMMAND_NEXT:
                        playNextMusic(true);
                        Log.i(TAG, "playNextMusic2");
                        broadcastProgress(getCurrentTimeText(), duration,
                                STATE_NORMAL, false);
                        break;
                    case COMMAND_PREIVIOUS:
                        // Previous mirrors playNextMusic, except that in loop and single modes the
                        // first track does not wrap and only shows a toast.
                        if (playlist != null) {
                            if (playMode == MODE_PLAY_LOOP) {
                                if (index - 1 >= 0) {
                                    index--;
                                    Log.i(TAG, "播放上一首");
                                } else {
                                    Toast.makeText(MusicService.this,
                                            R.string.player_no_last_music, Toast.LENGTH_SHORT).show();
                                }
                            } else if (playMode == MODE_PLAY_RANDOM) {
                                Random r = new Random();
                                int oldIndex = index;
                                if (playlist.size() > 1) {
                                    while (oldIndex == index) {
                                        // The loop redraws until the index differs from the
                                        // current one, which needs at least two tracks to end; a
                                        // list of one track takes the index 0 path instead.
                                        index = r.nextInt(playlist.size());
                                    }
                                } else {
                                    index = 0;
                                }
                            } else if (playMode == MODE_PLAY_ONCE) {
                                if (index - 1 >= 0) {
                                    index--;
                                    Log.i(TAG, "播放上一首");
                                } else {
                                    Toast.makeText(MusicService.this,
                                            R.string.player_no_last_music, Toast.LENGTH_SHORT).show();
                                }
                            }
                            // the position is set first: the decode task's pause command carries it
                            notifier.position = index;
                            startDecode(index);
                            Log.i(TAG, "play3");
                            currentPath = playlist.get(index).audioPath;
                            player.start();
                            notifier.playing = true;
                        } else {
                            startDecode(index);
                            Log.i(TAG, "play4");
                            player.start();
                            notifier.playing = true;
                        }
                        broadcastProgress(getCurrentTimeText(), duration,
                                STATE_NORMAL, false);
                        break;
                    // 设置播放模式
                    case MODE_PLAY_LOOP:
                        // Mode commands only store the mode; it takes effect at the next track
                        // change.
                        playMode = MODE_PLAY_LOOP;
                        break;
                    case MODE_PLAY_RANDOM:
                        playMode = MODE_PLAY_RANDOM;
                        break;
                    case MODE_PLAY_ONCE:
                        playMode = MODE_PLAY_ONCE;
                        break;
                    case COMMAND_SEEK:

                        // The progress extra is passed straight to MediaPlayer.seekTo, which takes
                        // milliseconds; a missing extra seeks to 0.
                        int progress = intent.getIntExtra("progress", 0);
                        player.seekTo(progress);
                        break;
                    case COMMAND_REPLAY:
                        player.start();
                        notifier.playing = true;
                        startPlaybackWithFocus();
                        break;
                }
                // The thread only runs progressUpdater once; that run reposts itself through the
                // main-thread handler, so the non-null thread field keeps the repost chain from
                // starting twice.
                if (progressThread == null) {// 通知栏和进度
                    progressThread = new Thread(progressUpdater);
                    progressThread.start();
                }
            }
        }
        // After the process is killed, the system does not recreate the service unless intents are
        // still pending.
        return START_NOT_STICKY;
    }

    /**
     * byClick separates user requests from automatic advances: in single-track mode only a click
     * moves the index, otherwise the same track is decoded again.
     */
    private void playNextMusic(boolean byClick) {
        Log.i(TAG, "playNextMusic byClick=" + byClick);
        if (playlist != null) {
            // Loop mode wraps past the end; for example, index 4 of 5 tracks goes to 0.
            if (playMode == MODE_PLAY_LOOP) {
                if (index + 1 < playlist.size()) {
                    index++;
                    Log.i(TAG, "播放下一首");
                } else {
                    index = 0;
                    Log.i(TAG, "无下一首，播放第一首");
                }
            } else if (playMode == MODE_PLAY_RANDOM) {
                Random r = new Random();
                int oldIndex = index;
                if (playlist.size() > 1) {
                    while (oldIndex == index) {
                        index = r.nextInt(playlist.size());
                    }
                } else {
                    index = 0;
                }
            } else if (playMode == MODE_PLAY_ONCE && byClick) {
                if (index + 1 < playlist.size()) {
                    index++;
                } else {
                    index = 0;
                    Toast.makeText(MusicService.this,
                            R.string.player_no_next_music, Toast.LENGTH_SHORT).show();
                }
            }
            // The new position is published before decoding, so NotificationHelper and the pause
            // command sent by the decode task see it.
            notifier.position = index;
            startDecode(index);
            Log.i(TAG, "play5");
            currentPath = playlist.get(index).audioPath;
            player.start();
            notifier.playing = true;
        } else {
            startDecode(index);
            Log.i(TAG, "play6");
            player.start();
            notifier.playing = true;
        }
    }

    /**
     * The service itself is the focus listener, so later focus changes arrive in
     * onAudioFocusChange.
     */
    private void startPlaybackWithFocus() {
        notifier.playing = true;
        ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(
                this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * It broadcasts progress only while both the flag and the MediaPlayer agree that playback is
     * running, and it keeps rescheduling itself once a second until onDestroy removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (notifier.playing && player != null && player.isPlaying()) {
                broadcastProgress(getCurrentTimeText(), duration,
                        STATE_NORMAL, false);
            }
            handler.postDelayed(progressUpdater, 1000);
        }
    };
    /**
     * Starts true, so the completion listener ignores the first completion event it receives.
     */
    private boolean autoNext = true;

    public final String getCurrentTimeText() {
        int time = 0;
        String timeText = "0:00";
        if (player == null) {
            return timeText;
        }
        // Adding 100 ms lets a position just under a whole second count as that second: 59,950 ms
        // gives 60 s, shown as "1:00", and 65,400 ms gives 65 s, shown as "1:05".
        time = (player.getCurrentPosition() + 100) / 1000;
        int minute = time / 60;
        int second = time % 60;
        if (second < 10) {
            timeText = minute + ":0" + second;
        } else {
            timeText = minute + ":" + second;
        }
        return timeText;
    }

    /**
     * It is synchronized because DecodeTask calls it from its background thread while
     * progressUpdater and the commands call it on the main thread. The decode argument carries one
     * of the STATE_ values, and finish true sends a broadcast that holds only the finish flag.
     */
    private synchronized void broadcastProgress(String currentTime, String allTime,
            int decode, boolean finish) {
        if (!finish) {
            // Nothing is broadcast until a resource has been decoded or handed over from
            // NotificationHelper.
            if (decodedMusic != null) {
                Intent intent = new Intent();
                intent.putExtra("decode", decode);
                intent.putExtra("currentTime", currentTime);
                intent.putExtra("allTime", allTime);
                intent.putExtra("position", index);
                intent.putExtra("state", player.isPlaying());
                intent.putExtra("allDuration", player.getDuration());
                // An exception from getCurrentPosition is swallowed, so the broadcast still goes
                // out without the currentDuration extra.
                try {
                    intent.putExtra("currentDuration", player
                            .getCurrentPosition());
                } catch (Exception e) {

                }
                intent.putExtra("musicPath", decodedMusic.audioPath);
                intent.putExtra("lrcPath", decodedMusic.lrcPath);
                intent.putExtra("coverPath", decodedMusic.bgPath);
                intent.setAction("fwatch.ACTION_MUSIC");
                intent.putExtra("title", decodedMusic.title);
                String coverPath = decodedMusic.bgPath;
                String title = decodedMusic.title;
                Application application = this.getApplication();
                // 歌曲变化时重新加载封面并更新通知栏
                if (StringUtil.isEmpty(notifier.notifyTitle)
                        || !notifier.notifyTitle.equals(title)) {
                    notifier.notifyTitle = title;
                    // The previous cover is recycled before it is replaced, so NotificationHelper
                    // always holds at most one bitmap from this method.
                    if (notifier.coverBitmap != null
                            && !notifier.coverBitmap.isRecycled()) {
                        notifier.coverBitmap.recycle();
                        notifier.coverBitmap = null;
                    }
                    // When there is no cover path, or loading it yields null, the bundled drawable
                    // is used, so coverBitmap is non-null when the notification is updated.
                    if (StringUtil.isEmpty(coverPath)) {
                        notifier.coverBitmap = BitmapFactory.decodeResource(
                                application.getResources(),
                                R.drawable.player_fwatch512);
                    } else {
                        notifier.coverBitmap = BitmapUtil.loadBitmap(coverPath);
                    }
                    if (notifier.coverBitmap == null) {
                        notifier.coverBitmap = BitmapFactory.decodeResource(
                                application.getResources(),
                                R.drawable.player_fwatch512);
                    }
                    notifier.updateNotification(notifier.hidden,
                            notifier.coverBitmap, notifier.notifyTitle,
                            application);
                }
                // 播放状态变化时同步通知栏
                if (notifier.playing && !notifier.notifyPlaying) {
                    notifier.notifyPlaying = true;
                    notifier.updateNotification(notifier.hidden,
                            notifier.coverBitmap, notifier.notifyTitle,
                            application);
                } else if (!notifier.playing && notifier.notifyPlaying) {
                    notifier.notifyPlaying = false;
                    notifier.updateNotification(notifier.hidden,
                            notifier.coverBitmap, notifier.notifyTitle,
                            application);
                }
                sendBroadcast(intent);
            }
        } else {
            // Sent when decoding or preparing fails for good, just before stopSelf.
            Intent intent = new Intent();
            intent.setAction("fwatch.ACTION_MUSIC");
            intent.putExtra("finish", finish);
            sendBroadcast(intent);
        }
    }

    private int lastPlaylistSize;
    /**
     * Shown as the total time in progress broadcasts; it is recomputed only after a successful
     * prepare in DecodeTask.
     */
    private String duration = "00:00";

    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start intents; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Loads the resource for one playlist slot in the background and then prepares the player on
     * the main thread in onPostExecute.
     */
    private final class DecodeTask extends AsyncTask {
        private int index;

        /**
         * The slot is captured here, so later changes to the service index do not change which
         * track this task decodes.
         */
        public DecodeTask(int index) {
            this.index = index;
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // Playback is paused through a service command before the new track loads, and
            // listeners receive STATE_START and later STATE_DECODE_COMPLETED.
            notifier.sendServiceCommand(MusicService.COMMAND_PAUSE,
                    MusicService.this);
            broadcastProgress(getCurrentTimeText(), duration, STATE_START, false);
            // A resource already attached to the item is reused. Otherwise it is loaded from the
            // zip at audioPath, decoded with the app id kept in lrcPath.
            if (MusicService.this.playlist.get(index).resource == null) {
                MusicService.this.decodedMusic = (MusicResource) FileUtil
                        .loadZipResource(MusicService.this,
                                MusicService.this.playlist.get(index).audioPath,
                                MusicService.this.playlist.get(index).lrcPath);
            } else {
                MusicService.this.decodedMusic = MusicService.this.playlist.get(
                        index).resource;
            }
            broadcastProgress(getCurrentTimeText(), duration,
                    STATE_DECODE_COMPLETED, false);
            // The Boolean result is not read by onPostExecute, which checks decodedMusic directly.
            return MusicService.this.decodedMusic == null ? false : true;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // 解析已结束，先清除标志，失败后才能继续解析下一首
            NotificationHelper.getInstance().prepared = false;
            try {
                // A null player means onDestroy already ran; a differing index means a newer
                // selection replaced this task, so its result is dropped.
                if (MusicService.this.player == null) {
                    return;
                }
                if (MusicService.this.index != index) {
                    return;
                }
                if (MusicService.this.decodedMusic == null) {
                    Log.i(TAG, "解析失败");
                    // The service gives up when there is nothing else to try: no list and no
                    // resource, a single-track list, or no retries left.
                    if ((playlist == null && decodedMusic == null)
                            || (playlist != null && playlist.size() == 1)
                            || retryCount == 0) {
                        Toast.makeText(MusicService.this,
                                getString(R.string.player_decode_fail), Toast.LENGTH_SHORT)
                                .show();
                        notifier.playing = false;
                        broadcastProgress(null, null, STATE_NORMAL, true);
                        stopSelf();
                    } else {
                        Toast.makeText(MusicService.this,
                                getString(R.string.player_decode_fail), Toast.LENGTH_SHORT)
                                .show();
                        // retryCount is reset in onStartCommand, so with a count of 2 and no
                        // command in between, two failures skip ahead and a third stops the
                        // service.
                        retryCount--;
                        playNextMusic(false);
                        Log.i(TAG, "playNextMusic3");
                    }
                    return;
                } else {
                    // reset is needed before setDataSource on a player that already held a track;
                    // prepare blocks until the file is ready to start.
                    MusicService.this.player.reset();
                    MusicService.this.player
                            .setDataSource(MusicService.this.decodedMusic.audioPath);

                    MusicService.this.player.prepare();
                    MusicService.this.player.start();
                    notifier.playing = true;
                    // The duration is formatted as minutes and seconds; for example, 185,000 ms
                    // gives 185 s, shown as "3:05".
                    int time = MusicService.this.player.getDuration() / 1000;
                    int minute = time / 60;
                    int second = time % 60;
                    if (second < 10) {
                        duration = minute + ":0" + second;
                    } else {
                        duration = minute + ":" + second;
                    }
                }
            } catch (Exception ex) {
                Log.i(TAG, "setDataResource失败");
                ex.printStackTrace();
                // Errors from setDataSource, prepare or start follow the same give-up or
                // skip-ahead rule as a failed decode.
                if ((playlist == null && decodedMusic == null)
                        || (playlist != null && playlist.size() == 1)
                        || retryCount == 0) {
                    Toast.makeText(MusicService.this,
                            getString(R.string.player_decode_fail), Toast.LENGTH_SHORT)
                            .show();
                    notifier.playing = false;
                    broadcastProgress(null, null, STATE_NORMAL, true);
                    stopSelf();
                } else {
                    Toast.makeText(MusicService.this, getString(R.string.player_decode_fail), Toast.LENGTH_SHORT)
                            .show();
                    retryCount--;
                    playNextMusic(false);
                    Log.i(TAG, "playNextMusic3");
                }
            }
            super.onPostExecute(result);
        }

    }

    private DecodeTask decodeTask;

    /**
     * With a non-null playlist, a task is launched only when no decode is pending; without a
     * playlist, nothing is decoded.
     */
    private void startDecode(int position) {
        if (player != null) {
            Log.i(TAG,
                    "isDecode" + NotificationHelper.getInstance().prepared
                            + "");
            // The prepared flag is set only here and cleared in onPostExecute, so a second request
            // made during a decode is refused with a toast instead of queued.
            if (NotificationHelper.getInstance().prepared) {
                ToastUtil.showResource(this,
                        R.string.player_too_fast);
                return;
            }

            if (playlist != null) {
                // Any earlier task is cancelled with interruption before the new one is started.
                if (decodeTask != null) {
                    NotificationHelper.getInstance().prepared = false;
                    decodeTask.cancel(true);
                    decodeTask = null;
                }
                // The flag is raised before execute so that a command arriving during the decode
                // is refused.
                NotificationHelper.getInstance().prepared = true;
                decodeTask = (DecodeTask) new DecodeTask(position).execute();
            }
        }
    }

    private static final String TAG = MusicService.class.getSimpleName();

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Stopping the repost chain first keeps progressUpdater from touching the player after it
        // is released.
        handler.removeCallbacks(progressUpdater);
        if (player != null) {
            player.release();
            // Clearing the field makes a DecodeTask that finishes later return early in
            // onPostExecute.
            player = null;
        }
        if (decodedMusic != null) {
            decodedMusic.clearTemp();
            decodedMusic = null;
        }
        notifier.cancelNotification();
        ((AudioManager) getSystemService(AUDIO_SERVICE))
                .abandonAudioFocus(this);
        notifier.playing = false;
        super.onDestroy();
    }

    /**
     * Values of the "decode" extra: STATE_START when a decode begins, STATE_DECODE_COMPLETED after
     * loading, STATE_NORMAL otherwise.
     */
    public static final int STATE_DECODE_COMPLETED = 2;

    public static final int STATE_START = 1;

    public static final int STATE_NORMAL = 0;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes are ignored while autoPlay is false, which the notification receiver sets
        // when the user pauses.
        if (notifier.autoPlay) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    // Focus changes go through service commands instead of touching the player
                    // directly, so the playing flag and the broadcasts stay in step.
                    notifier.sendServiceCommand(COMMAND_START, this);
                    break;

                /*
                 * 暂时失去焦点，停止播放，比如来电
                 */
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    notifier.sendServiceCommand(COMMAND_PAUSE, this);
                    break;
                /*
                 * 永久失去焦点，比如被另一个播放器抢占了，停止播放
                 */
                case AudioManager.AUDIOFOCUS_LOSS:
                    notifier.sendServiceCommand(COMMAND_PAUSE, this);
                    break;
                /*
                 * 暂时失去焦点，允许降低音量继续播放，这里同样停止播放
                 */
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    notifier.sendServiceCommand(COMMAND_PAUSE, this);
                    break;

                default:
                    break;
            }
        }
    }
}
