/*
 * Shows the player screen: a three-page pager (playlist, cover, lyrics), transport buttons and a
 * seek bar. These send commands to MusicService either through sendServiceCommand on the shared
 * NotificationHelper or through direct intents. Playback state comes back as broadcasts on
 * "fwatch.ACTION_MUSIC", and MusicReceiver turns them into time labels, seek bar position, play
 * icon, title, blurred background, cover image and lyrics. The receiver is registered in onResume.
 * onStop marks the helper hidden and shows a notification, and the next onResume cancels it again.
 * The activity adds itself to ActivityStack on create and removes itself on destroy.
 */
package com.evletix.player.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.chenupt.multiplemodel.viewpager.ModelPagerAdapter;
import com.github.chenupt.multiplemodel.viewpager.PagerModelManager;
import com.wang.avi.AVLoadingIndicatorView;
import com.evletix.player.R;
import com.evletix.player.fragment.CoverFragment;
import com.evletix.player.fragment.LrcFragment;
import com.evletix.player.fragment.PlaylistFragment;
import com.evletix.player.image.BitmapUtil;
import com.evletix.player.notification.NotificationHelper;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.StringUtil;
import com.evletix.player.util.ToastUtil;

import github.chenupt.springindicator.SpringIndicator;
import github.chenupt.springindicator.viewpager.ScrollerViewPager;
import jp.wasabeef.blurry.Blurry;

public class MusicActivity extends FragmentActivity implements View.OnClickListener {

    private ImageView bgImage;
    /**
     * This is set only by the cover fallback in the receiver. The activity owns it, so it is
     * recycled before being replaced and again in onDestroy.
     */
    private Bitmap coverBitmap;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton lastMusicButton;
    private ImageButton nextMusicButton;
    private ImageButton loopButton;
    private ImageButton randomButton;
    private ImageButton musicButton;
    private TextView allTimeView;
    /**
     * Holds the title shown most recently. The receiver compares it with each broadcast's "title"
     * extra to detect a track change.
     */
    private String title;
    private AVLoadingIndicatorView loadingView;

    private MusicReceiver musicReceiver;
    NotificationHelper player;

    LrcFragment lrcFragment;
    private ScrollerViewPager viewPager;
    private SpringIndicator indicator;
    private PlaylistFragment playlistFragment;
    private CoverFragment coverFragment;

    /**
     * Compared with the helper's currentTitle in refreshRunnable. It is also forwarded with seek
     * commands when set.
     */
    String filePath;
    /**
     * This and lastListSize are snapshots of player.position and the playlist size from the last
     * refresh. A difference in either triggers a replay and a playlist reload.
     */
    private int lastPosition;
    private int lastListSize;


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance must come first because the static stack is created only in ActivityStack's
        // constructor. Without it, push would run against a null stack.
        ActivityStack.getInstance();
        ActivityStack.push(this);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_activity_music);

        bgImage = findViewById(R.id.iv_bg);
        viewPager = findViewById(R.id.view_pager);
        indicator = findViewById(R.id.indicator);

        player = NotificationHelper.getInstance();
        titleView = findViewById(R.id.tv_musictitle);
        currentTimeView = findViewById(R.id.tv_currenttime);
        allTimeView = findViewById(R.id.tv_alltime);
        seekBar = findViewById(R.id.seekbar);
        lastMusicButton = findViewById(R.id.ib_lastmusic);
        nextMusicButton = findViewById(R.id.ib_nextmusic);
        loopButton = findViewById(R.id.ib_loop);
        // The tag stores the current play mode and drives the three-way cycle in onClick. It
        // starts at loop mode.
        loopButton.setTag(MusicService.MODE_PLAY_LOOP);
        randomButton = findViewById(R.id.ib_random);
        musicButton = findViewById(R.id.ib_music);
        loadingView = findViewById(R.id.progress_view);

        FragmentManager fragmentManager = getSupportFragmentManager();
        PagerModelManager fragmentList = new PagerModelManager();

        playlistFragment = new PlaylistFragment();
        Bundle args = new Bundle();
        args.putString("filePath", filePath);
        playlistFragment.setArguments(args);
        // Page order follows insertion order: playlist is page 0, cover is page 1 and lyrics is
        // page 2.
        fragmentList.addFragment(playlistFragment, "1");

        coverFragment = new CoverFragment();
        fragmentList.addFragment(coverFragment, "2");

        lrcFragment = new LrcFragment();
        fragmentList.addFragment(lrcFragment, "3");

        ModelPagerAdapter mainPagerAdapter = new ModelPagerAdapter(fragmentManager, fragmentList);

        viewPager.setAdapter(mainPagerAdapter);
        viewPager.fixScrollSpeed();
        // A limit of 3 covers all three pages, so their views stay created and the receiver can
        // update cover and lyrics while those pages are off screen.
        viewPager.setOffscreenPageLimit(3);
        indicator.setViewPager(viewPager);

        musicButton.setOnClickListener(this);
        lastMusicButton.setOnClickListener(this);
        nextMusicButton.setOnClickListener(this);
        loopButton.setOnClickListener(this);
        randomButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from the receiver also fire this callback, with fromUser
                // false. Acting only on user drags keeps those updates from being sent back to the
                // service as seeks.
                if (fromUser) {
                    Intent intent = new Intent(MusicActivity.this, MusicService.class);
                    intent.putExtra("msg", MusicService.COMMAND_SEEK);
                    int index = NotificationHelper.getInstance().position;
                    // The helper's position names the track that the seek applies to. The progress
                    // value uses the same units as the "allDuration" and "currentDuration" extras
                    // that the receiver feeds into the bar.
                    intent.putExtra("position", index);
                    if (filePath != null) {
                        intent.putExtra("filePath", filePath);
                    }
                    intent.putExtra("progress", progress);
                    startService(intent);
                    if (lrcFragment != null && lrcFragment.lrcView != null)

                        lrcFragment.lrcView.setNextTime(0);

                }
            }

            //拖住滑块移动相关操作
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback pauses for the whole drag. The seek commands sent from
                // onProgressChanged land while paused, and onStopTrackingTouch restarts playback
                // afterwards.
                player.sendServiceCommand(MusicService.COMMAND_PAUSE, MusicActivity.this);

            }

            //滑块滑动完毕时调用
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                player.sendServiceCommand(MusicService.COMMAND_START, MusicActivity.this);

            }
        });
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {//点击退后按钮
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.ib_lastmusic) {
            Log.i("MusicIsDecode", "onClick");
            Log.i("MusicIsDecode", "isDecode" + NotificationHelper.getInstance().prepared);
            // While the helper's prepared flag is set, skip requests are refused with a toast and
            // not queued. Otherwise autoPlay is set before the previous-track command is sent.
            if (!NotificationHelper.getInstance().prepared) {
                player.autoPlay = true;
                player.sendServiceCommand(MusicService.COMMAND_PREIVIOUS, this);
            } else {
                ToastUtil.showResource(this, R.string.player_too_fast);
            }

        } else if (i == R.id.ib_nextmusic) {// 下一首
            Log.i("MusicIsDecode", "onClick");
            Log.i("MusicIsDecode", "isDecode" + NotificationHelper.getInstance().prepared);
            // Mirrors the previous-track branch: refused with a toast while prepared is set,
            // otherwise autoPlay is set and the next-track command is sent.
            if (!NotificationHelper.getInstance().prepared) {
                player.autoPlay = true;
                player.sendServiceCommand(MusicService.COMMAND_NEXT, this);
            } else {
                ToastUtil.showResource(this, R.string.player_too_fast);
            }

        } else if (i == R.id.ib_loop) {// 循环播放
            // The modes cycle loop → random → once → loop, and the mode value itself is sent as
            // the command. For example, a tag of MODE_PLAY_LOOP sends MODE_PLAY_RANDOM, then the
            // tag and icon switch to random. The tag is compared with equals because it holds a
            // boxed value.
            if (loopButton.getTag().equals(MusicService.MODE_PLAY_LOOP)) {
                player.sendServiceCommand(MusicService.MODE_PLAY_RANDOM, this);
                loopButton.setTag(MusicService.MODE_PLAY_RANDOM);
                loopButton.setImageResource(R.drawable.player_icon_random_play);

            } else if (loopButton.getTag().equals(MusicService.MODE_PLAY_RANDOM)) {
                player.sendServiceCommand(MusicService.MODE_PLAY_ONCE, this);
                loopButton.setTag(MusicService.MODE_PLAY_ONCE);
                loopButton.setImageResource(R.drawable.player_icon_loop_play_1);

            } else if (loopButton.getTag().equals(MusicService.MODE_PLAY_ONCE)) {
                player.sendServiceCommand(MusicService.MODE_PLAY_LOOP, this);
                loopButton.setTag(MusicService.MODE_PLAY_LOOP);
                loopButton.setImageResource(R.drawable.player_icon_loop_play);

            }
        } else if (i == R.id.ib_random) {// 随机播放
        } else if (i == R.id.ib_music) {// 播放或暂停
            // The toggle is ignored while prepared is set. Otherwise the helper's playing flag
            // decides between start and pause, and autoPlay follows the chosen state.
            if (!NotificationHelper.getInstance().prepared) {
                if (!player.playing) {
                    player.autoPlay = true;
                    player.sendServiceCommand(MusicService.COMMAND_START, this);
                } else {
                    player.autoPlay = false;
                    player.sendServiceCommand(MusicService.COMMAND_PAUSE, this);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        loadingView.hide();
        ActivityStack.getInstance();
        ActivityStack.remove(this);
        // Frees the fallback cover bitmap this activity owns before the views go away.
        if (coverBitmap != null && !coverBitmap.isRecycled()) {
            coverBitmap.recycle();
            coverBitmap = null;
        }
        // Unregistering here keeps the receiver from outliving the activity. Clearing the field
        // marks it as gone.
        if (musicReceiver != null) {
            unregisterReceiver(musicReceiver);
            musicReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        player.hidden = false;
        // onResume can run many times while the activity lives. Dropping the previous receiver
        // first keeps exactly one registration active.
        if (musicReceiver != null) unregisterReceiver(musicReceiver);
        musicReceiver = new MusicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fwatch.ACTION_MUSIC");
        registerReceiver(musicReceiver, filter);
        // The notification is cancelled while the screen is visible. onStop shows it again.
        player.cancelNotification();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        player.autoPlay = true;
        // The thread only posts work back with runOnUiThread, so the comparison and any fragment
        // updates run on the main thread.
        new Thread(refreshRunnable).start();
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A refresh happens when filePath is set and differs from the current title,
                    // when the position changed, or when the playlist size changed. Example: on
                    // first start lastListSize is 0, so a five-entry playlist enters this branch.
                    // The snapshots are updated, REPLAY is sent and the list is rebound.
                    if ((!StringUtil.isEmpty(filePath) && !filePath.equals(player.currentTitle)) || lastPosition != player.position || (player.playlist != null && lastListSize != player.playlist.size())) {
                        filePath = player.currentTitle;
                        lastPosition = player.position;
                        lastListSize = player.playlist != null ? player.playlist.size() : 0;
                        player.sendServiceCommand(MusicService.COMMAND_REPLAY, MusicActivity.this);
                        // 刷新播放列表
                        PlaylistFragment fragment = playlistFragment;
                        if (fragment.player != null) {
                            // The fragment is pointed at the helper's current playlist before its
                            // adapter is told that the data changed.
                            fragment.musicList = fragment.player.playlist;
                        }
                        if (fragment.adapter != null) {
                            fragment.adapter.notifyDataSetChanged();
                        }

                    } else {
                        // No change was detected, but filePath is still empty, as on a first start
                        // with matching snapshots. It takes the current title and requests a
                        // replay without reloading the list.
                        if (StringUtil.isEmpty(filePath)) {
                            filePath = player.currentTitle;
                            player.sendServiceCommand(MusicService.COMMAND_REPLAY, MusicActivity.this);
                        }
                    }
                }
            });
        }
    };

    @Override
    protected void onStop() {
        // Marked hidden before the notification is shown. It uses the default cover and the last
        // title this screen displayed.
        player.hidden = true;
        player.showNotification(player.loadDefaultCover(this), title, getApplication());
        super.onStop();
    }

    public class MusicReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A broadcast with "finish" true closes the screen instead of updating it.
            if (!intent.getBooleanExtra("finish", false)) {

                if (loadingView != null) {
                    // A missing "decode" extra reads as 0. STATE_START shows the loader and
                    // returns early, skipping all other updates. STATE_DECODE_COMPLETED hides it
                    // and falls through to the normal update.
                    if (intent.getIntExtra("decode", 0) == MusicService.STATE_START) {
                        // 显示加载动画
                        loadingView.show();
                        loadingView.setVisibility(View.VISIBLE);
                        return;
                    } else if (intent.getIntExtra("decode", 0) == MusicService.STATE_DECODE_COMPLETED) {
                        loadingView.hide();
                        loadingView.setVisibility(View.GONE);
                    }
                }
                String currentTime = intent.getStringExtra("currentTime");
                String allTime = intent.getStringExtra("allTime");
                boolean state = intent.getBooleanExtra("state", false);

                currentTimeView.setText(currentTime);
                allTimeView.setText(allTime);



                /*
                设置当前播放时间的进度条
                 */
                int seekBarProgress = intent.getIntExtra("allDuration", 1);
                // A missing "allDuration" gives a max of 1, not 0. The max is set before the
                // progress because SeekBar clamps progress to the current max.
                seekBar.setMax(seekBarProgress);

                seekBarProgress = intent.getIntExtra("currentDuration", 0);
                seekBar.setProgress(seekBarProgress);

                // 根据播放状态切换播放按钮
                if (player.playing) {
                    // The icon follows the helper's playing flag, not this broadcast's "state"
                    // extra.
                    musicButton.setImageResource(R.drawable.player_icon_pause_music);
                } else {
                    musicButton.setImageResource(R.drawable.player_icon_play);
                }

                if (StringUtil.isEmpty(title) || !title.equals(intent.getStringExtra("title"))) {//当title为空或title值改变时
                    // A title change is applied only while playing. A paused broadcast carrying a
                    // new title leaves the old title on screen until playback starts.
                    if (player.playing) {

                        // A still-visible loader means this is the first playing update after
                        // decoding. It is hidden and the music area is given a white background.
                        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
                            loadingView.hide();
                            loadingView.setVisibility(View.GONE);
                            int color = getResources().getColor(R.color.player_white);
                            findViewById(R.id.relative_music).setBackgroundColor(color);
                        }
                        title = intent.getStringExtra("title");
                        titleView.setText(title);
                        if (coverBitmap != null && !coverBitmap.isRecycled()) {
                            coverBitmap.recycle();
                            coverBitmap = null;
                        }
                        // The background is always blurred from the default cover, not the track's
                        // own cover. If blurring throws, the default cover is shown unblurred and
                        // kept in coverBitmap so it can be recycled later.
                        try {
                            Bitmap defaultBitmap = player.loadDefaultCover(MusicActivity.this);
                            Blurry.with(MusicActivity.this).from(defaultBitmap).into(bgImage);
                        } catch (Exception e) {
                            coverBitmap = player.loadDefaultCover(MusicActivity.this);
                            bgImage.setImageBitmap(coverBitmap);
                        }
                    }
                }

                int duration = intent.getIntExtra("currentDuration", 0);
                String musicPath = intent.getStringExtra("musicPath");
                String lrcPath = intent.getStringExtra("lrcPath");
                String coverPath = intent.getStringExtra("coverPath");

                Log.i(CoverFragment.TAG, "OnMusicChanged");
                if (coverFragment.coverView != null) {
                    // Keeps the cover page's playing flag in sync with the broadcast state. Its
                    // animation is cleared only on a switch to stopped.
                    if (coverFragment.playing != state) {
                        if (!state) coverFragment.coverView.clearAnimation();
                        coverFragment.playing = state;
                    }

                    //封面显示
                    Log.i(CoverFragment.TAG, "showCover1");
                    // The cover reloads only when the title differs from the fragment's lastTitle.
                    // Repeated progress broadcasts for the same track therefore leave the bitmap
                    // alone.
                    if (!StringUtil.isEmpty(coverFragment.lastTitle) && coverFragment.lastTitle.equals(title)) {
                        Log.i(CoverFragment.TAG, "showCover2");
                    } else {
                        Log.i(CoverFragment.TAG, "showCover3");
                        coverFragment.coverView.setFocusable(false);
                        coverFragment.coverView.setFocusableInTouchMode(false);

                        // An empty coverPath shows the built-in image. Otherwise the previous
                        // bitmap is recycled before loading, and a null load falls back to the
                        // built-in image.
                        if (StringUtil.isEmpty(coverPath)) {
                            coverFragment.coverView.setImageResource(R.drawable.player_fwatch512);
                        } else {
                            if (coverFragment.coverBitmap != null && !coverFragment.coverBitmap.isRecycled()) {
                                coverFragment.coverBitmap.recycle();
                                coverFragment.coverBitmap = null;
                            }
                            coverFragment.coverBitmap = BitmapUtil.loadBitmap(coverPath);
                            if (coverFragment.coverBitmap != null && !coverFragment.coverBitmap.isRecycled() && coverFragment.coverView != null) {
                                coverFragment.coverView.setImageBitmap(coverFragment.coverBitmap);
                            } else {
                                if (coverFragment.coverView != null && coverFragment.coverBitmap == null) {//封面加载失败,显示默认封面
                                    coverFragment.coverView.setImageResource(R.drawable.player_fwatch512);
                                }
                            }
                        }
                        // lastTitle is recorded even when loading failed, so a failed cover is not
                        // retried for the same title.
                        coverFragment.lastTitle = title;
                    }

                    //歌词显示
                    if (lrcPath != null && !lrcPath.endsWith("txt")) {//有歌词文件
                        // A path ending in "txt" is treated as having no lyrics and hides the tip
                        // view. A null path leaves the cover page's lyrics untouched.
                        coverFragment.showLrc(duration, lrcPath, title);
                    } else if (lrcPath != null && lrcPath.endsWith("txt")) {//没有歌词文件
                        if (coverFragment.tipView != null) coverFragment.tipView.setVisibility(View.INVISIBLE);

                    }

                }
                LrcFragment fragment = MusicActivity.this.lrcFragment;
                int duration1 = intent.getIntExtra("currentDuration", 0);
                String musicPath1 = intent.getStringExtra("musicPath");
                String lrcPath1 = intent.getStringExtra("lrcPath");
                String coverPath1 = intent.getStringExtra("coverPath");
                String title1 = MusicActivity.this.title;

                // The lyrics page updates only once its root, lyric view and tip view exist.
                if (fragment.root != null && fragment.lrcView != null && fragment.tipView != null) {

                    if (lrcPath1 != null && !lrcPath1.endsWith("txt")) {//有歌词文件,显示lrcView,隐藏tipView,emptyView
                        fragment.lrcView.setVisibility(View.VISIBLE);
                        fragment.tipView.setVisibility(View.GONE);
                        fragment.emptyView.setVisibility(View.GONE);

                        // Same title: the lyric time advances only if lyrics are already loaded.
                        // Otherwise nothing happens for this tick. A new title records the title
                        // and hands the new path to the lyric view.
                        if (!StringUtil.isEmpty(fragment.lastTitle) && fragment.lastTitle.equals(title1)) {

                            boolean lrcLoaded = fragment.lrcView.lrcList != null && !fragment.lrcView.lrcList.isEmpty();
                            if (lrcLoaded) {
                                fragment.lrcView.updateTime(duration1);
                            }
                        } else {
                            fragment.lastTitle = title1;
                            fragment.lrcView.setLrcPath(lrcPath1);
                        }
                    } else if (lrcPath1 != null && lrcPath1.endsWith("txt")) {
                        // A "txt" path swaps the lyric view for the tip and empty views. Parsing
                        // runs once per title. If parsing throws, the tip shows the not-exist
                        // message, and the title stays recorded, so it is not retried.
                        fragment.lrcView.setVisibility(View.GONE);
                        fragment.tipView.setVisibility(View.VISIBLE);
                        fragment.emptyView.setVisibility(View.VISIBLE);
                        if (StringUtil.isEmpty(fragment.lastTitle) || !fragment.lastTitle.equals(title1)) {

                            fragment.lastTitle = title1;
                            try {
                                fragment.parseLrc(lrcPath1);
                            } catch (Exception exception) {
                                fragment.tipView.setText(R.string.player_lrc_not_exist);
                                exception.printStackTrace();
                            }
                        }
                    }

                }
            } else {
                // The "finish" broadcast closes this activity. onDestroy then unregisters the
                // receiver.
                finish();
            }
        }

    }
}
