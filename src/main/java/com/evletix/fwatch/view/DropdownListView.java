/*
 * Adds a hidden progress bar as a header row that cannot be selected, and watches the list's
 * touches. When the list is at its top and the finger moves down more than 50 dp from where the
 * pull began, it shows the bar and calls the listener's onRefreshHead once. The refreshing flag
 * blocks further triggers until onRefreshComplete hides the bar again. With no listener set, the
 * bar is hidden at once. Every event is still passed to ListView, so normal scrolling is
 * unchanged.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 下拉加载的列表：列表在顶部时向下拉动超过一定距离，显示头部进度条并通知监听器加载，
 * 加载完成后调用 onRefreshComplete 收起进度条。
 */
public class DropdownListView extends ListView {

	public interface OnRefreshListener {
		void onRefreshHead();
	}

	/** 触发加载的下拉距离(dp) */
	private static final int PULL_DISTANCE_DP = 50;

	private OnRefreshListener headListener;
	private ProgressBar headProgress;
	private boolean refreshing = false;
	/**
	 * Y where the current pull started, or -1 when there is none; only a value of 0 or more can
	 * trigger a refresh.
	 */
	private float downY = -1;

	public DropdownListView(Context context) {
		super(context);
		init(context);
	}

	public DropdownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LinearLayout head = new LinearLayout(context);
		head.setGravity(Gravity.CENTER);
		headProgress = new ProgressBar(context);
		headProgress.setVisibility(View.GONE);
		head.addView(headProgress);
		// Passing false makes the header row unselectable, so taps on it are not reported as item
		// clicks.
		addHeaderView(head, null, false);
	}

	public void setOnRefreshListenerHead(OnRefreshListener listener) {
		this.headListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		headProgress.setVisibility(View.GONE);
	}

	private boolean isAtTop() {
		// The list is at its top when the first row (the header) is visible and its top is not
		// scrolled above the top padding; a list with no children also counts as at the top.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isAtTop() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began below the top can still start a pull once scrolling reaches the
			// top, measured from that point.
			if (downY < 0 && isAtTop()) {
				downY = ev.getY();
			}
			// At density 2.0 the threshold is 100 px, so a finger moving from y 40 to y 141
			// triggers a refresh.
			float distance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
			if (!refreshing && downY >= 0 && ev.getY() - downY > distance) {
				refreshing = true;
				// Clearing downY means the next refresh needs a new pull from a fresh start point.
				downY = -1;
				headProgress.setVisibility(View.VISIBLE);
				if (headListener != null) {
					headListener.onRefreshHead();
				} else {
					onRefreshComplete();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			downY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
