/*
 * Shows a swipeable splash pager with indicator dots, then sends the user on to LoginActivity or
 * MainActivity. onCreate works out whether this is a first startup (version code changed or the
 * "splash" flag still true) and wipes local data on a fresh install. It starts a VersionChecker
 * only when external storage is mounted. The version result is kept in versionInfo and, except on
 * first startup, starts onStartup at once; on first startup the last pager fragment gets this
 * activity as its OnStartupListener. onStartup logs in with the saved credentials, and each of its
 * routes ends in launchActivityDelayed, which passes versionInfo on and keeps the splash up for
 * about one second in all.
 */
package com.evletix.fwatch.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;
import com.umeng.analytics.MobclickAgent;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.CheckVersionRsp;
import com.evletix.fwatch.data.api.LoginRsp;
import com.evletix.fwatch.fragment.SplashFragment;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.BaseRspListener;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.VersionChecker;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.AppUtils;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.player.util.FileUtil;

import java.io.File;

public class SplashActivity extends BaseActivity implements VersionChecker.VersionCallback, SplashFragment.OnStartupListener {
	protected static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * Splash page images; the array length sets both the page count and the number of indicator
	 * dots.
	 */
	private static final int[] splashImages = {R.drawable.splash0,R.drawable.splash1,R.drawable.splash2,R.drawable.splash3,R.drawable.splash4};
	/**
	 * Highlighted dot image per page position, read in onPageScrolled; it has the same length as
	 * splashImages, so positions 0 to 4 stay in range.
	 */
	static final int[] indicatorImages = {R.drawable.indicator0,R.drawable.indicator1,R.drawable.indicator2,R.drawable.indicator3,R.drawable.indicator0};
	LinearLayout indicatorLayout;
	/**
	 * Dot that is highlighted now; it is reset to the plain indicator before another dot is
	 * highlighted.
	 */
	ImageView currentIndicator;
	/**
	 * Version check result, null until onVersionResult runs; it is forwarded as the "data" extra
	 * to the next activity.
	 */
	private CheckVersionRsp versionInfo;
	/**
	 * True when the version code changed or the "splash" preference is still true; it picks the
	 * layout, the back-key handling and whether the version result starts login by itself.
	 */
	private boolean firstStartup;

	private Handler handler = new Handler();

	/**
	 * Starts cls and finishes the splash so it is not left on the back stack. The delay subtracts
	 * the time already spent since startTime, so the splash lasts about one second overall: a
	 * login reply after 300 ms waits 700 ms more, and after 1500 ms the delay is -500, which
	 * Handler runs as soon as it can.
	 */
	final void launchActivityDelayed(final Class<?> cls, final long startTime) {
		final Intent intent = new Intent(SplashActivity.this, cls);
		intent.putExtra("data", versionInfo);
		if (handler != null) {
			final long duration = System.currentTimeMillis() - startTime;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(intent);
					finish();
				}
			}, 1000 - duration);
		} else {
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onStartup() {
		try {
			final long startTime = System.currentTimeMillis();
			UserManager userMgr = UserManager.getInstance();
			// Auto-login runs only when both the stored mobile and password are non-empty;
			// otherwise the user goes straight to the login screen.
			if (!TextUtils.isEmpty(userMgr.mobile) && !TextUtils.isEmpty(userMgr.password)) {
				ApiRequests.sendLoginRequest(userMgr.mobile, userMgr.password,
						new BaseRspListener(LoginRsp.class, true) {

							@Override
							public void onParsed(BaseRsp baseRsp) {
								LoginRsp rsp = (LoginRsp) baseRsp;
								// A positive result counts as success: the login is saved, the
								// bound watch list is replaced, then MainActivity opens.
								if (rsp != null && rsp.getResult() > 0) {
									UserManager.getInstance().applyLogin(rsp).save();
									// A non-zero refresh time is taken as seconds and stored in
									// milliseconds, e.g. 30 becomes 30000. The else branch runs
									// for null or zero; only zero is stored there, and 0 * 60 *
									// 1000 gives 0.
									if (rsp.getRefresh_time() != null && rsp.getRefresh_time() != 0) {
										PreferenceHelper preferences = PrefsHelper.getPrefs(SplashActivity.this);
										preferences.putInt("lbs_refresh_time", rsp.getRefresh_time() * 1000);
									}else{
										if (rsp.getRefresh_time() != null){
											PreferenceHelper preferences = PrefsHelper.getPrefs(SplashActivity.this);
											preferences.putInt("lbs_refresh_time", rsp.getRefresh_time() * 60 * 1000);
										}
									}
									WatchManager.getInstance().replaceWatches(rsp.getBind_list());
									launchActivityDelayed(MainActivity.class, startTime);
								} else {
									// On a failed login, the server's error message is appended in
									// brackets to the toast when there is one, then the login
									// screen opens.
									String errMsg = null;
									if (rsp != null) {
										rsp.getResult();
										errMsg = rsp.getErrMsg();
									}
									if (!CommonUtils2.isNullOrEmpty(errMsg)) {
										showToast(getResources().getString(R.string.login_fail) + "[" + errMsg + "]");
									} else {
										showToast(getResources().getString(R.string.login_fail));
									}
									launchActivityDelayed(LoginActivity.class, startTime);
								}
								super.onParsed(rsp);
							}

							@Override
							public void onFailure(HttpException e, Response<String> response) {
								showToast(R.string.login_fail);
								// On a network failure the wifi-only flag decides: set means
								// MainActivity opens without a fresh login, unset means the login
								// screen.
								if(AppState.isWifiOnly()){
									launchActivityDelayed(MainActivity.class, startTime);
								}else {
									launchActivityDelayed(LoginActivity.class, startTime);
								}
								super.onFailure(e, response);
							}

						});
			} else {
				launchActivityDelayed(LoginActivity.class, startTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onVersionResult(CheckVersionRsp data) {
		this.versionInfo = data;
		// On first startup the intro pages stay up and login waits for the pager's startup
		// callback; otherwise the version result alone starts it.
		if (!firstStartup) {
			onStartup();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.activity_splash);
		AppState.setAppContext(getApplicationContext());
		SplashPagerAdapter splashAdapter = new SplashPagerAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(splashAdapter);
		indicatorLayout = (LinearLayout) findViewById(R.id.ll_indicator);
		// One plain 17dp-wide dot per splash page.
		for (int i = 0; i < splashImages.length; i++) {
			ImageView indicator = new ImageView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) DisplayUtils.dpToPx(this,17), ViewGroup.LayoutParams.WRAP_CONTENT);
			indicator.setLayoutParams(layoutParams);
			indicator.setImageResource(R.drawable.indicator);
			indicatorLayout.addView(indicator);
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) { }
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if(currentIndicator != null){
					currentIndicator.setImageResource(R.drawable.indicator);
				}
				ImageView current = (ImageView) indicatorLayout.getChildAt(position);
				current.setImageResource(indicatorImages[position]);
				currentIndicator = current;
			}
			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		// 判断是否首次启动
		PreferenceHelper preferences = PrefsHelper.getPrefs(getApplicationContext());
		// 0 means no stored version code, which is treated as a fresh install.
		int versionCode = preferences.getInt("versionCode", 0);
		// Any mismatch, an upgrade included, forces the first-startup intro whatever the "splash"
		// flag says.
		if (AppUtils.getVersionCode(this) != versionCode) {
			firstStartup = true;
		} else {
			firstStartup = preferences.getBoolean("splash", true);
		}

		if (versionCode == 0) {
			Context context = getApplicationContext();
			// 从来没有安装过，清空缓存和数据库
			FileUtil.clearDirectory(context.getCacheDir());
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				FileUtil.clearDirectory(context.getExternalCacheDir());
			}
			FileUtil.clearDirectory(new File("/data/data/" + context.getPackageName() + "/databases"));
			FileUtil.clearDirectory(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));
			FileUtil.clearDirectory(context.getFilesDir());
		}

		if (firstStartup) {
			findViewById(R.id.no_first_startup).setVisibility(View.GONE);
			findViewById(R.id.first_startup).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.no_first_startup).setVisibility(View.VISIBLE);
			findViewById(R.id.first_startup).setVisibility(View.GONE);
		}

		try {
			AppState.setSyncEnabled(PrefsHelper.getPrefs(this).getBoolean("isOnlyWifi",false));
			boolean validStorage = true;
			// Without mounted external storage no version check starts, so onVersionResult and
			// onStartup never run and the quit button is the only way on.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				validStorage = false;
				// sdcard unmounted display dialog
				if (!isFinishing()) {
					// set dialog message
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

					// set title
					TextView tv = new TextView(this);
					tv.setGravity(Gravity.CENTER);
					tv.setText(R.string.kindly_reminder);
					tv.setTextSize(20);
					tv.setPadding(0, 2, 0, 2);
					alertDialogBuilder.setMessage(R.string.sdcard_not_available_start_app);
					alertDialogBuilder.setCustomTitle(tv);
					// set negative button

					alertDialogBuilder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							finish();
						}
					});

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
			if (validStorage) {
				VersionChecker check = new VersionChecker();
				check.checkVersion(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Turns off the analytics library's automatic activity duration tracking.
		MobclickAgent.openActivityDurationTrack(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When it is not the first startup, the first back press (not a repeat) is consumed, so
		// the splash cannot be left before routing finishes; on first startup back works as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!firstStartup) {
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private final class SplashPagerAdapter extends FragmentPagerAdapter {

		public SplashPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index in range; since getCount equals the array length, it
			// equals position. Only the last page is flagged as last, and each page gets this
			// activity as its startup listener.
			int index = position % splashImages.length;
			return SplashFragment.newInstance(splashImages[index], position == splashImages.length - 1,SplashActivity.this);
		}

		@Override
		public int getCount() {
			return splashImages.length;
		}
	}

}
