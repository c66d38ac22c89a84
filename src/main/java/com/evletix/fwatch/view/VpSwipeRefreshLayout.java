package com.evletix.fwatch.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Pull-to-refresh layout that leaves horizontal drags to the pagers and cover flow inside it: it
 * only takes over a gesture that moves more vertically than horizontally.
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {

	private final int touchSlop;
	private float startX;
	private float startY;
	private boolean horizontalDrag;

	public VpSwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startX = ev.getX();
			startY = ev.getY();
			horizontalDrag = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (horizontalDrag) {
				return false;
			}
			float dx = Math.abs(ev.getX() - startX);
			float dy = Math.abs(ev.getY() - startY);
			// 横向滑动交给ViewPager
			if (dx > touchSlop && dx > dy) {
				horizontalDrag = true;
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			horizontalDrag = false;
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
