package com.evletix.fwatch.activity;

import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Drags the floating music cover. It returns false unless a drag happened, so a plain tap still
 * reaches the click listener.
 */
final class MainActivity$5 implements View.OnTouchListener {
	
	boolean moved;
	final WindowManager.LayoutParams params;
	final int touchSlop = 5;
	final WindowManager windowManager;
	final MainActivity activity;
	int downX;
	int downY;
	
	MainActivity$5(MainActivity activity, WindowManager.LayoutParams params, WindowManager windowManager) {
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
					// Centres the cover under the finger. With a 120 px wide view at raw x 500,
					// params.x is 440.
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
		// A release after a drag applies the final position and consumes the event.
		if (moved) {
			windowManager.updateViewLayout(activity.coverView, params);
			return true;
		}
		return false;
	}
}
