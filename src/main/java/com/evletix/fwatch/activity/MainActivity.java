/*
 * Hosts the main screen: a four-page pager (watch, talk, soft, account) switched only by tab
 * clicks, with badges on three tabs, a floating music cover overlay, and an update or notice check
 * on first focus. onCreate builds the fragment list, binds LocationService, registers the music
 * and bind receivers, starts the command socket and schedules a one-minute repeating task that
 * stores the current time per user. Badges are recomputed on resume, on first focus, when the
 * near-deadline app list loads and when a bind broadcast reports success. onDestroy removes the
 * repeating task, cancels and unbinds the location service, unregisters both receivers, removes
 * the overlay and stops MusicService. Back moves the task to the background instead of finishing.
 */
package com.evletix.fwatch.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.litesuits.http.request.param.HttpMethods;
import com.liulishuo.filedownloader.FileDownloader;
import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.CheckVersionRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.fragment.AccountFragment;
import com.evletix.fwatch.fragment.BaseFragment;
import com.evletix.fwatch.fragment.SoftFragment;
import com.evletix.fwatch.fragment.TalkFragment;
import com.evletix.fwatch.fragment.WatchFragment;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.notice.DismissClickListener;
import com.evletix.fwatch.talk.notice.NoticeDialog;
import com.evletix.fwatch.talk.notice.NoticeManager;
import com.evletix.fwatch.talk.notice.NoticePageChangeListener;
import com.evletix.fwatch.talk.notice.NoticeReq;
import com.evletix.fwatch.talk.notice.NoticeRsp;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TimeUtil;
import com.evletix.fwatch.util.UpdateManager;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.FileUtil;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getName();

    /**
     * Set when the bound service connects; null until then.
     */
    LocationService locationService;

    private FixedViewPager viewPager;
    /**
     * Page order is fixed: 0 watch, 1 talk, 2 soft, 3 account. onClick, onNewIntent and the
     * restore loop in onCreate all rely on these indices.
     */
    private List<BaseFragment> fragments;
    private com.badge.widget.BadgeView talkBadge;
    /**
     * Watch and account badges are created lazily by the first refreshBadges call, so they stay
     * null before it.
     */
    private com.badge.widget.BadgeView watchBadge;
    private com.badge.widget.BadgeView accountBadge;

    private WatchFragment watchFragment;
    private TalkFragment talkFragment;
    private AccountFragment accountFragment;

    private MusicReceiver musicReceiver;
    private BindReceiver bindReceiver;

    /**
     * Title and image path of the track now on the overlay; a broadcast with the same title skips
     * reloading the image.
     */
    private String coverPath;
    private String coverTitle;
    /**
     * Floating overlay added straight to the WindowManager; null until the first playing broadcast
     * arrives while this app is in front, and nulled again in onDestroy after removal.
     */
    View coverView;
    private CircleImageView coverImage;
    /**
     * Bitmap decoded from coverPath; the previous one is recycled before each new load.
     */
    private Bitmap coverBitmap;

    /**
     * Keeps a reference to the bound LocationService; on an unexpected disconnect it asks that
     * same instance to stop itself.
     */
    private ServiceConnection locationConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            locationService.stopSelf();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            locationService = ((LocationService.LocalBinder) binder).service;
        }
    };

    /**
     * Decodes an image file into a bitmap, returning null if the file cannot be opened or decoded;
     * the stream is closed in every case.
     */
    public static Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            bitmap = BitmapFactory.decodeStream(in);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        ChatManager.getInstance();

        // Slots are filled in fixed order so each fragment's index matches its tab.
        fragments = new ArrayList<BaseFragment>();
        watchFragment = new WatchFragment();
        fragments.add(watchFragment);
        talkFragment = new TalkFragment();
        fragments.add(talkFragment);
        fragments.add(new SoftFragment());
        accountFragment = new AccountFragment();
        fragments.add(accountFragment);
        // After recreation the fragment manager restores the old pages, so use those instances.
        if (savedInstanceState != null && getSupportFragmentManager().getFragments() != null) {
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof WatchFragment) {
                    watchFragment = (WatchFragment) f;
                    fragments.set(0, watchFragment);
                } else if (f instanceof TalkFragment) {
                    talkFragment = (TalkFragment) f;
                    fragments.set(1, talkFragment);
                } else if (f instanceof SoftFragment) {
                    fragments.set(2, (BaseFragment) f);
                } else if (f instanceof AccountFragment) {
                    accountFragment = (AccountFragment) f;
                    fragments.set(3, accountFragment);
                }
            }
        }

        viewPager = (FixedViewPager) findViewById(R.id.viewpager);
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        // A limit of 4 keeps every page's fragment alive while another page is shown, so the
        // fragment fields used by refreshBadges and refreshUnreadCount keep their views.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);

        // The talk badge uses type 1, a text badge that shows the unread count; the watch and
        // account badges are dots created later.
        talkBadge = createBadge(R.id.main_tab_talk, 1);
        // Every touch on the pager is consumed, so pages change only through the tab clicks
        // handled in onClick.
        viewPager.setOnTouchListener(new NoSwipeTouchListener(this));
        // Loads apps close to their deadline; on success the callback recomputes badges so the
        // account dot can appear.
        WatchManager.getInstance().loadNearDeadlineApps(new NearDeadlineAppsLoaded(this));

        findViewById(R.id.main_tab_watch).setOnClickListener(this);
        findViewById(R.id.main_tab_talk).setOnClickListener(this);
        findViewById(R.id.main_tab_soft).setOnClickListener(this);
        findViewById(R.id.main_tab_account).setOnClickListener(this);

        // BIND_AUTO_CREATE starts LocationService if needed; the matching unbind happens in
        // onDestroy.
        bindService(new Intent(this, LocationService.class), locationConnection, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "onCreate()10");
        musicReceiver = new MusicReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("fwatch.ACTION_MUSIC");
        // Receives play-state broadcasts that show, hide or update the music cover overlay.
        registerReceiver(musicReceiver, filter);

        bindReceiver = new BindReceiver();
        IntentFilter filter1 = new IntentFilter();
        filter1.addAction("Fwatch.ACTION_BIND");
        // Receives bind results; only a true success extra triggers a badge refresh.
        registerReceiver(bindReceiver, filter1);
        Log.i(TAG, "onCreate()11");
        CmdSocketService.startSocket(this);

        //初始化统计数据
        final PreferenceHelper editorHelper = PrefsHelper.getPrefs(this);
        // Runs once per install because the flag is stored on the first run: it reports the
        // install statistic, defaults isOnlyWifi to true and opens the two local DAOs.
        if (!editorHelper.getBoolean("IsFWatchInstall", false)) {
            ApiRequests.reportAppStat("A1000", "Fwatch", 1);
            editorHelper.putBoolean("IsFWatchInstall", true);
            editorHelper.putBoolean("isOnlyWifi", true);
            FWApplication.getInstance().getLocalAppDao().open();
            FWApplication.getInstance().getRailDao().open();
        }
        // refreshTask first runs one minute after creation, then reschedules itself every minute
        // until onDestroy removes it.
        handler.postDelayed(refreshTask, 60 * 1000);
    }


    /**
     * Builds a badge anchored to a tab view. Type 0 makes a 10 dp dot that hides while its text is
     * null, used for the watch and account tabs; any other type keeps the default size with a
     * smaller right margin and shows whatever count is set, used for the talk tab.
     */
    private com.badge.widget.BadgeView createBadge(int targetId, int type) {
        com.badge.widget.BadgeView badgeView = new com.badge.widget.BadgeView(this);

        if (type == 0) {
            int badgeSize = (int) DisplayUtils.dpToPx(this, 10);
            badgeView.setHideOnNull(true);
            badgeView.setText(null);
            badgeView.setWidth(badgeSize);
            badgeView.setHeight(badgeSize);
            badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
            badgeView.setBadgeMargin(0, 4, 27, 0);
        } else
            badgeView.setBadgeMargin(0, 4, 15, 0);

        badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
        badgeView.setTargetView(this.findViewById(targetId));

        return badgeView;
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        // Removing the minute task first keeps it from running after the activity is gone.
        handler.removeCallbacks(refreshTask);
        try {
            FileDownloader.getImpl().pauseAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //取消服务轮询
        Intent alarmIntent = new Intent(this, LocationService.class);
        // Building a PendingIntent from the same intent and request code 0 yields one matching any
        // alarm set earlier, which is what lets AlarmManager cancel it.
        PendingIntent pi = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        stopService(alarmIntent);

        if (locationConnection != null) {
            // Pairs with the bindService call in onCreate.
            unbindService(locationConnection);
        }
        Log.i(TAG, "onDestroy2");
        // 取消通知
        NotificationManager ntm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (ntm != null)
            ntm.cancel(102);

        unregisterReceiver(musicReceiver);

        if (coverImage != null) {
            coverImage.setVisibility(View.GONE);
        }
        // The overlay belongs to the WindowManager rather than this activity's layout, so it has
        // to be removed explicitly; nulling the field records that it is gone.
        if (coverView != null) {
            ((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).removeView(coverView);
            coverView = null;
        }

        if (bindReceiver != null) {
            unregisterReceiver(bindReceiver);
            bindReceiver = null;
        }

        Intent local_intent = new Intent(this, MusicService.class);
        stopService(local_intent);
        try {
            // Deletes the player's temporary directory; a failure is only logged.
            FileUtils.deleteFile(new File(FileUtil.tempDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sends the task to the background instead of finishing, so this activity, its receivers, the
     * bound service and the minute task keep running.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    /**
     * Sums unread messages over all chat friends and shows the total on the talk badge, capped as
     * the text 99+: for example 50, 40 and 20 unread give 110, shown as 99+, while 42 is shown as
     * 42. It then asks the talk fragment to load.
     */
    @SuppressWarnings("deprecation")
    public void refreshUnreadCount() {
        List<ChatFriend> friends = ChatManager.getInstance().allFriends;
        int count = 0;
        for (ChatFriend friend : friends) {
            count += friend.getUnreadMsgCount();
        }
        if (count > 99) {
            talkBadge.setText("99+");
        } else {
            talkBadge.setBadgeCount(count);
        }
        talkFragment.loadOnce();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBadges();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Unread counts refresh each time the activity becomes visible; the other badges refresh
        // in onResume.
        refreshUnreadCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewPager != null) {
            // The page index is saved so onRestoreInstanceState can reopen the same tab; it falls
            // back to 0, the watch page.
            outState.putInt("current_page", viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (viewPager != null) {
            int page = savedInstanceState.getInt("current_page", 0);
            viewPager.setCurrentItem(page);
        }
    }

    /**
     * Reads the target page from the type extra (default 0) and switches without animation. The
     * radio group is checked here only for types 0 and 2, while the pager moves for any type.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            int type = intent.getIntExtra("type", 0);
            RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
            if (group != null) {
                switch (type) {
                    case 0:
                        group.check(R.id.main_tab_watch);
                        break;
                    case 1:
                        break;
                    case 2:
                        group.check(R.id.main_tab_soft);
                        break;
                    case 3:
                        break;
                    default:
                        break;
                }
            }
            viewPager.setCurrentItem(type, false);
        }
        super.onNewIntent(intent);
    }

    /**
     * Each tab moves the pager to its fixed index without animation and checks the matching radio
     * button; the group is looked up again on every click.
     */
    @Override
    public void onClick(View view) {
        RadioGroup group = (RadioGroup) findViewById(R.id.main_tab_group);
        switch (view.getId()) {
            case R.id.main_tab_watch:
                viewPager.setCurrentItem(0, false);
                group.check(R.id.main_tab_watch);
                break;
            case R.id.main_tab_talk:
                viewPager.setCurrentItem(1, false);
                group.check(R.id.main_tab_talk);
                break;
            case R.id.main_tab_soft:
                viewPager.setCurrentItem(2, false);
                group.check(R.id.main_tab_soft);
                break;
            case R.id.main_tab_account:
                viewPager.setCurrentItem(3, false);
                group.check(R.id.main_tab_account);
                break;
        }
    }

    /**
     * Recomputes the account and watch dots. The account dot shows if any app is near its
     * deadline, the account fragment has unread feedback, or any notice is unread. The watch dot
     * shows if at least one bound watch has pending verification requests; the loop stops at the
     * first watch whose count is above 0, so counts 0, 2, 0 stop at the second watch and show the
     * dot. Last, the watch pager is refreshed once its adapter exists.
     */
    public void refreshBadges() {
        if (accountBadge == null) {
            accountBadge = createBadge(R.id.main_tab_account, 0);
        }
        if (WatchManager.getInstance().hasNearDeadlineApp() ||
                accountFragment.unreadFeedbackCount > 0 ||
                NoticeManager.getInstance().countUnread() > 0) {
            accountBadge.setVisibility(View.VISIBLE);
        } else {
            accountBadge.setVisibility(View.GONE);
        }
        if (watchBadge == null) {
            watchBadge = createBadge(R.id.main_tab_watch, 0);
        }
        boolean unpass = false;
        ArrayList<WatchInfoRsp> watchInfoRsps = WatchManager.getInstance().watches;
        for (int i = 0; i < watchInfoRsps.size(); i++) {
            Integer fwatchUid = watchInfoRsps.get(i).getUserId();
            int c = ChatManager.getInstance().getUnpassVerificationCount(fwatchUid);
            if (c > 0) {
                unpass = true;
            } else {
                unpass = false;
            }
            if (unpass) {
                break;
            }
        }
        if (unpass) {
            watchBadge.setVisibility(View.VISIBLE);
        } else {
            watchBadge.setVisibility(View.GONE);
        }
        // pagerAdapter stays null until the watch fragment sets it up, so the refresh is skipped
        // before then.
        if (watchFragment.pagerAdapter != null) {
            watchFragment.pagerAdapter.notifyDataSetChanged();
            watchFragment.loadOnce();
        }
    }

    /**
     * Runs the update or notice check only on the first focus gain, when the window is ready to
     * show a popup; any exception inside is caught and dropped.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            if (hasFocus && firstFocus) {
                firstFocus = false;
                Intent intent = getIntent();
                if (intent != null) {
                    // Version-check result passed in the launching intent under the key data.
                    CheckVersionRsp bean = (CheckVersionRsp) intent.getSerializableExtra("data");
                    UpdateManager manager = new UpdateManager(this);
                    // When the update manager returns false, the notice popup is prepared instead.
                    if (!manager.handleVersionResponse(bean)) {
                        NoticeDialog dialog = new NoticeDialog(MainActivity.this);
                        dialog.notices = new ArrayList<>();
                        NoticeDialog.NoticeCallback listener = dialog.new NoticeCallback();
                        String token = UserManager.getInstance().token;
                        String account = UserManager.getInstance().mobile;
                        String url = ServerConfig.queryBulletinUrl;
                        // NoticeManager's last notice time is narrowed to int and sent with the
                        // account, user id and token.
                        int lastTime = (int) NoticeManager.getInstance().lastTime;
                        int userId = UserManager.getInstance().userId;
                        // Posts the bulletin query asynchronously with encrypted headers and a
                        // session-key JSON body. NoticeCallback receives the response, so the
                        // popup below is built before any notices arrive and starts with the empty
                        // list.
                        TypedJsonRequest request = (TypedJsonRequest) new TypedJsonRequest<>(url, NoticeRsp.class)
                                .setMethod(HttpMethods.Post)
                                .setHeaders(AesUtil.buildEncryptHeaders())
                                .setHttpBody(new SessionKeyJsonBody(new NoticeReq(account,
                                        Integer.valueOf(userId), token, lastTime)))
                                .setHttpListener(listener);
                        LiteHttpHolder.getClient().executeAsync(request);
                        View view = dialog.getLayoutInflater().inflate(R.layout.activity_notice_popup, null);
                        // -1 for both sizes is MATCH_PARENT, so the popup covers the whole window;
                        // it is focusable and does not close on outside touches.
                        dialog.popup = new PopupWindow(view, -1, -1, true);
                        dialog.popup.setOutsideTouchable(false);
                        view.setFocusableInTouchMode(true);
                        view.findViewById(R.id.iv_notice_close).setOnClickListener(new DismissClickListener(dialog));
                        dialog.pager = (ViewPager) view.findViewById(R.id.vp_web);
                        dialog.adapter = dialog.new NoticePagerAdapter();
                        dialog.pager.setAdapter(dialog.adapter);
                        dialog.adapter.notifyDataSetChanged();
                        CirclePageIndicator indicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
                        indicator.setViewPager(dialog.pager);
                        ActivityStack.getInstance();
                        // The indicator's fill color comes from the resources of the activity on
                        // top of the ActivityStack.
                        indicator.setFillColor(ActivityStack.getTopActivity().getResources().getColor(R.color.titlebg));
                        indicator.setPageColor(-7829368);
                        dialog.pager.addOnPageChangeListener(new NoticePageChangeListener(dialog));
                    }
                }

                refreshBadges();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cleared on the first focus gain, so the check in onWindowFocusChanged runs once per activity
     * instance.
     */
    private boolean firstFocus = true;

    /**
     * Serves the prebuilt fragments from the shared list by position; the list order decides which
     * page each tab index opens.
     */
    public final class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public final Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments == null ? 0 : fragments.size();
        }

    }

    Handler handler = new Handler();
    /**
     * Every minute, stores the current time in tray preferences under the user id followed by
     * backdateTime (key 42backdateTime for user 42), then posts itself again.
     */
    Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            net.grandcentrix.tray.AppPreferences iteration = new net.grandcentrix.tray.AppPreferences(MainActivity.this);
            iteration.put("" + UserManager.getInstance().userId + "backdateTime", TimeUtil.getNowString());
            handler.postDelayed(this, 60 * 1000);
        }
    };

    /**
     * Refreshes badges when a bind broadcast reports success; a missing success extra counts as
     * false.
     */
    private final class BindReceiver extends BroadcastReceiver {
        private BindReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("success", false)) {
                refreshBadges();
            }
        }
    }

    /**
     * Handles play-state broadcasts. With state true, the overlay is hidden while MusicActivity is
     * the top task or the app is in the background; otherwise it is shown, and created on first
     * use. With state false, it is hidden. Then, unless the title matches the one already shown,
     * the cover image is reloaded from coverPath, falling back to the fwatch512 drawable when
     * decoding fails.
     */
    public class MusicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra("state", false)) {
                // Only the most recent running task is requested, and its top activity is compared
                // by class name.
                ActivityManager.RunningTaskInfo topTask = ((ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1/* 返回多少条正在运行的Activity */).get(0);
                if ((topTask.topActivity.getClassName().equals("com.evletix.player.activity.MusicActivity")) || (!isAppOnForeground())) {
                    if (coverView != null) {
                        coverView.setVisibility(View.GONE);
                    }
                } else if (coverView != null) {
                    coverView.setVisibility(View.VISIBLE);
                } else {
                    WindowManager windowManager = (WindowManager) MainActivity.this.getApplication().getSystemService(Context.WINDOW_SERVICE);
                    coverView = MainActivity.this.getLayoutInflater().inflate(R.layout.dialog_music_cover, null);
                    coverImage = ((CircleImageView) coverView.findViewById(R.id.iv_cover));
                    Animation animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rorate);
                    coverImage.startAnimation(animation);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    // The overlay window type depends on the API level: TYPE_PHONE below 19 and
                    // TYPE_TOAST from 19 on.
                    if (Build.VERSION.SDK_INT < 19) {
                        params.type = WindowManager.LayoutParams.TYPE_PHONE;
                    } else {
                        params.type = WindowManager.LayoutParams.TYPE_TOAST;
                    }
                    params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;//不能抢占聚焦点
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.format = PixelFormat.TRANSLUCENT;//默认透明
                    params.gravity = Gravity.LEFT | Gravity.TOP;
                    Point point = new Point();
                    windowManager.getDefaultDisplay().getSize(point);
                    // The initial position is the display size minus the view's current size,
                    // measured from the top-left because of the gravity set above.
                    params.x = point.x - coverView.getWidth();
                    params.y = point.y - coverView.getHeight();
                    // A click opens the player. The drag listener moves the overlay and consumes
                    // the release after a drag, so a drag does not also count as a click.
                    coverView.setOnClickListener(new MusicCoverClickListener(MainActivity.this));
                    coverView.setOnTouchListener(new MusicCoverDragListener(MainActivity.this, params, windowManager));

                    windowManager.addView(coverView, params);
                }
            } else if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }
            // With the same non-empty title as last time the image is already set, so only the
            // visibility change above applies.
            if ((!CommonUtils2.isNullOrEmpty(coverTitle)) && (coverTitle.equals(intent.getStringExtra("title")))) {
                return;
            }
            // The image is updated only once the overlay exists and the broadcast carries a
            // coverPath.
            if ((coverImage != null) && (intent.getStringExtra("coverPath") != null)) {
                coverTitle = intent.getStringExtra("title");
                coverPath = intent.getStringExtra("coverPath");
                // The previous bitmap is recycled before the next decode to free its memory.
                if ((coverBitmap != null) && (!coverBitmap.isRecycled())) {
                    coverBitmap.recycle();
                    coverBitmap = null;
                }
                coverBitmap = loadBitmap(coverPath);
                if (coverBitmap != null) {
                    coverImage.setImageBitmap(coverBitmap);
                } else {
                    coverImage.setImageResource(R.drawable.fwatch512);
                }
            }

        }
    }

	/**
	 * Returns true for every event, consuming all touches on the pager so it cannot be swiped;
	 * pages change only through setCurrentItem.
	 */
	static final class NoSwipeTouchListener implements View.OnTouchListener {
		final MainActivity activity;
		
		NoSwipeTouchListener(MainActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public final boolean onTouch(final View v, final MotionEvent event) {
			return true;
		}
	}

	/**
	 * Callback for loadNearDeadlineApps: a failure changes nothing, and success recomputes the
	 * badges.
	 */
	static final class NearDeadlineAppsLoaded implements ResultListener {
		final MainActivity activity;
		
		NearDeadlineAppsLoaded(MainActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public final void onFailure(final String s) {
		}
		
		@Override
		public final void onSuccess(final Object o) {
			activity.refreshBadges();
		}
	}

	/**
	 * Starts MusicActivity, using the top activity of the ActivityStack as the intent's context.
	 */
	static final class MusicCoverClickListener implements View.OnClickListener {
		final MainActivity activity;
		
		MusicCoverClickListener(MainActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public final void onClick(View v) {
			MainActivity activity = this.activity;
			ActivityStack.getInstance();
			Activity topActivity = ActivityStack.getTopActivity();
	        activity.startActivity(new Intent(topActivity, MusicActivity.class));
		}
	}

	/**
	 * Drags the music overlay. DOWN records the raw start point and returns false so the click
	 * listener can still fire. MOVE does nothing until the finger passes the 5 px slop, then
	 * centres the overlay on the finger. UP centres it once more and returns true only after a
	 * drag, which consumes the release so no click fires; a tap returns false and opens the
	 * player.
	 */
	static final class MusicCoverDragListener implements View.OnTouchListener {
		
		boolean moved;
		final WindowManager.LayoutParams params;
		final int touchSlop = 5;
		final WindowManager windowManager;
		final MainActivity activity;
		int downX;
		int downY;
		
		MusicCoverDragListener(MainActivity activity, WindowManager.LayoutParams params, WindowManager windowManager) {
			this.activity = activity;
			this.params = params;
			this.windowManager = windowManager;
			downX = 0;
			downY = 0;
		}
		
		@Override
		public final boolean onTouch(final View v, final MotionEvent event) {
			switch (event.getAction()) {
				default:
					return false;
				case MotionEvent.ACTION_DOWN:
					downX = (int) event.getRawX();
					downY = (int) event.getRawY();
					moved = false;
					return false;
				case MotionEvent.ACTION_MOVE:
					{
						final int moveX = (int) event.getRawX();
						final int moveY = (int) event.getRawY();
						// A drag starts once the finger has moved at least 5 px on either axis, and then
						// continues until release. For example, 40 px across with 2 px down is a drag.
						if (!moved && Math.abs(moveX - downX) < touchSlop && Math.abs(moveY - downY) < touchSlop) {
							moved = false;
							return false;
						}
						moved = true;
						// This centres the overlay under the finger: with the finger at raw (300,
						// 800) and a 100 by 100 overlay, params become (250, 750).
						params.x = moveX - activity.coverView.getMeasuredWidth() / 2;
						params.y = moveY - activity.coverView.getMeasuredHeight() / 2;
						windowManager.updateViewLayout(activity.coverView, params);
						return true;
					}
				case MotionEvent.ACTION_UP:
					break;
			}
			final int endX = (int) event.getRawX();
			final int endY = (int) event.getRawY();
			params.x = endX - activity.coverView.getMeasuredWidth() / 2;
			params.y = endY - activity.coverView.getMeasuredHeight() / 2;
			if (moved) {
				windowManager.updateViewLayout(activity.coverView, params);
				return true;
			}
			return false;
		}
	}
}
