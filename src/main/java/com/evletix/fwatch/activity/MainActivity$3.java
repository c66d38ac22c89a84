package com.evletix.fwatch.activity;

import com.evletix.fwatch.app.ResultListener;

/**
 * Failures are ignored. Each update recomputes the main screen badges.
 */
final class MainActivity$3 implements ResultListener {
	final MainActivity activity;
	
	MainActivity$3(MainActivity activity) {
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
