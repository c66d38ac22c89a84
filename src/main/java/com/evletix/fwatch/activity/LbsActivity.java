/*
 * Hosts four location tabs (current location, trail, rail and arrival attention) for one watch
 * user in a fixed pager. It starts LocationService right away and then on a repeating timer, and
 * receives the service's location broadcasts while the screen is started. Those broadcasts are
 * fanned out through LocationUpdatable to the location, trail and rail fragments. A non-zero
 * launch mode passes child coordinates to the fragments and opens the attention tab.
 */
package com.evletix.fwatch.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.Window;

import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.fragment.AttentionFragment;
import com.evletix.fwatch.fragment.BaseFragment;
import com.evletix.fwatch.fragment.LbsRailFragment;
import com.evletix.fwatch.fragment.LocationFragment;
import com.evletix.fwatch.fragment.TrailFragment;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.view.FixedViewPager;

import java.util.ArrayList;

public class LbsActivity extends BaseActivity implements View.OnClickListener {
	private BaseFragment locationFragment;
	private BaseFragment trailFragment;
	private BaseFragment railFragment;
	private BaseFragment attentionFragment;
	private FixedViewPager pager;
	/**
	 * Set once the trail tab is tapped and never reset here.
	 */
	public boolean trailSelected = false;
	private ArrayList<Fragment> fragments;
	private Integer watchUserId;
	private LocationReceiver receiver;
	private Double latOfChild;
	private Double lngOfChild;
	

	/**
	 * Handler driving the periodic location refresh; refreshTask reposts itself until onDestroy
	 * removes it.
	 */
	private Handler handler = new Handler();
	private int refreshInterval;

	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {

			requestLocations();
			handler.postDelayed(this, refreshInterval);
		}
	};

	public class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			Integer watchUserIdFromService = bundle.getInt("watchUserIdFromService");
			// A broadcast for another watch, or a failed fix, clears only the location tab by
			// passing all nulls; trail and rail keep their data.
			if (!LbsActivity.this.watchUserId
					.equals(watchUserIdFromService)
					|| bundle.getBoolean("isFail")) {
				//非本手表位置更新，但服务接受到其它手表位置时也必须清空位置
				((LocationUpdatable) locationFragment).updateLocation(null,
						null, null, null, null);
				return;
			}

			((LocationUpdatable) locationFragment).updateLocation(
					bundle.getDouble("latOfChild"),
					bundle.getDouble("lngOfChild"),
					bundle.getInt("precision"), bundle.getString("time"),
					bundle.getInt("type"));
			((LocationUpdatable) trailFragment).updateLocation(
					bundle.getDouble("latOfChild"),
					bundle.getDouble("lngOfChild"),
					bundle.getInt("precision"), bundle.getString("time"),
					bundle.getInt("type"));
			((LocationUpdatable) railFragment).updateLocation(
					bundle.getDouble("latOfChild"),
					bundle.getDouble("lngOfChild"),
					bundle.getInt("precision"), bundle.getString("time"),
					bundle.getInt("type"));

		}
	}

	/**
	 * Same list object held by WatchManager, created there if missing.
	 */
	private ArrayList<Integer> watchUserIds;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lbs);

		Intent intent = getIntent();
		int mode = 0;
		if (intent != null) {
			watchUserId = intent.getIntExtra("watch_userid", 0);
			mode = intent.getIntExtra("mode", 0);
		}
		WatchManager wm = WatchManager.getInstance();
		if (wm.watchUserIds == null) {
			wm.watchUserIds = new ArrayList<Integer>();
		}
		watchUserIds = wm.watchUserIds;

		Bundle bundle = new Bundle();
		// One Bundle instance is given to every fragment, so keys added between fragments land in
		// this shared object.
		bundle.putSerializable("watch_userid", watchUserId);
		bundle.putSerializable("mode", mode);
		// Launch modes other than 0 carry the child's coordinates, defaulting to 0 when absent.
		if (mode != 0) {
		Intent intent2 = getIntent();
		latOfChild = intent2.getDoubleExtra("latOfChild", 0);
		lngOfChild = intent2.getDoubleExtra("lngOfChild", 0);
			bundle.putSerializable("latOfChild", latOfChild);
			bundle.putSerializable("lngOfChild", lngOfChild);
		}
		fragments = new ArrayList<Fragment>();

		locationFragment = new LocationFragment();
		locationFragment.setArguments(bundle);
		locationFragment.setTitleRes(R.string.lbs_tab_location);
		fragments.add(locationFragment);

		trailFragment = new TrailFragment();
		trailFragment.setArguments(bundle);
		trailFragment.setTitleRes(R.string.lbs_tab_trail);
		fragments.add(trailFragment);

		// Entries encode the id with a digit appended: watch 123 with 1231 in the list enables
		// rail mode 1. An id whose appended form exceeds Integer.MAX_VALUE makes parseInt throw
		// NumberFormatException.
		for (int i = 0; i < watchUserIds.size(); i++) {
			if (watchUserIds.get(i).intValue() == Integer.parseInt(watchUserId
					+ "1")) {
				bundle.putSerializable("modeOfRail", 1);
			}
		}

		railFragment = new LbsRailFragment();
		railFragment.setArguments(bundle);
		railFragment.setTitleRes(R.string.lbs_tab_rail);
		fragments.add(railFragment);
		
		// Same encoding with digit 2: 1232 for watch 123 sets attention mode 2.
		for (int i = 0; i < watchUserIds.size(); i++) {
			if (watchUserIds.get(i).intValue() == Integer.parseInt(watchUserId
					+ "2")) {
				bundle.putSerializable("modeOfAttention",2);
			}
		}
		
		attentionFragment = new AttentionFragment();
		attentionFragment.setArguments(bundle);
		attentionFragment.setTitleRes(R.string.lbs_arrive_attention);
		fragments.add(attentionFragment);

		pager = (FixedViewPager) findViewById(R.id.viewpager);
		pager.setAdapter(new LbsPagerAdapter(getSupportFragmentManager()));
		// The limit equals the page count, so every tab stays alive while switching tabs.
		pager.setOffscreenPageLimit(fragments.size());

		findViewById(R.id.lbs_tab_location).setOnClickListener(this);
		findViewById(R.id.lbs_tab_trail).setOnClickListener(this);
		findViewById(R.id.lbs_tab_rail).setOnClickListener(this);
		findViewById(R.id.lbs_tab_attention).setOnClickListener(this);

		requestLocations();

		// Refresh period in milliseconds from preferences, 120000 (two minutes) if unset.
		refreshInterval = PrefsHelper.getPrefs(this).getInt("lbs_refresh_time",
				120000);
		handler.postDelayed(refreshTask, refreshInterval);
		
		if (mode != 0) {
			// Opens the attention tab through the same click path as a manual tap.
			findViewById(R.id.lbs_tab_attention).performClick();
		}
	}

	@Override
	protected void onStart() {
		// Registered here and unregistered in onStop, so location broadcasts are handled only
		// while the activity is started.
		receiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("fwatch.ACTION_LOCATION");
		registerReceiver(receiver, filter);
		super.onStart();
	}

	@Override
	protected void onStop() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(refreshTask);
		super.onDestroy();
	}

	private void requestLocations() {
		// Any exception while building or starting the request is swallowed, so a failed refresh
		// leaves the screen unchanged.
		try {
			Intent intent = new Intent(this, LocationService.class);
			ArrayList<Integer> watchUserIds = new ArrayList<Integer>();

			ArrayList<WatchInfoRsp> watches = WatchManager.getInstance().watches;
			for (int i = 0; i < watches.size(); i++) {
				watchUserIds.add(watches.get(i).getUserId());
			}
			// Mode 3 with the current watch id and the ids of all known watches.
			intent.putExtra("mode", 3);
			intent.putExtra("watchUserId", watchUserId);
			intent.putExtra("watchUserIds", watchUserIds);
			startService(intent);
		} catch (Exception e) {
			// ignore
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onClick(View v) {
		// Pager indices 0 to 3 must match the order fragments were added in onCreate.
		switch (v.getId()) {
		case R.id.lbs_tab_location:
			pager.setCurrentItem(0, false);
			break;
		case R.id.lbs_tab_trail:
			pager.setCurrentItem(1, false);
			trailSelected = true;
			break;
		case R.id.lbs_tab_rail:
			pager.setCurrentItem(2, false);
			break;
		case R.id.lbs_tab_attention:
			pager.setCurrentItem(3, false);
			break;
		}
	}

	private final class LbsPagerAdapter extends FragmentPagerAdapter {

		public LbsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the pre-built fragments rather than creating new ones, so the instances the
			// receiver updates are the pages shown.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments == null ? 0 : fragments.size();
		}

	}

	/**
	 * Implemented by the fragments that receive broadcasts; the receiver casts to it, and all-null
	 * arguments mean clear the shown location.
	 */
	public interface LocationUpdatable {
		public void updateLocation(Double lat, Double lng, Integer precision,
				String time, Integer type);
	}

}
