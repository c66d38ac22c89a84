/*
 * Recentres the map on the fragment's last known watch position, then reads the refresh interval
 * from preferences (default 1000 * 60 * 2 = 120000 ms) and restarts the periodic location refresh
 * through LocationFragment.startRefreshAlarm.
 */
package com.evletix.fwatch.fragment;

import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.PreferenceHelper;

final class FocusClickListener implements View.OnClickListener {
    final LocationFragment fragment;

    FocusClickListener(LocationFragment locationFragment) {
        fragment = locationFragment;
    }

    @Override
    public final void onClick(View v) {
        fragment.moveCameraTo(new LatLng(fragment.latitude, fragment.longitude));
        PreferenceHelper preferences = PrefsHelper.getPrefs(fragment.context);
        int time = preferences.getInt("lbs_refresh_time", 1000 * 60 * 2);
        LocationFragment.startRefreshAlarm(fragment, time);

    }
}
