package com.evletix.fwatch.activity;

import android.view.MotionEvent;
import android.view.View;

/**
 * Consumes every touch so the pager cannot be swiped. Only the tabs change pages.
 */
final class MainActivity$2 implements View.OnTouchListener {
	final MainActivity activity;
	
	MainActivity$2(MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {
		return true;
	}
}
