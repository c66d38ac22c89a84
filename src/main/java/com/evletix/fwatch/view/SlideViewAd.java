/*
 * Lays out all children side by side at the view's full width, offset so that currentPage sits at
 * x 0 plus any drag offset. Changing the page or dragging only adjusts currentPage or dragOffset
 * and requests a new layout. A touch becomes a drag once its horizontal move passes the touch
 * slop. On release, a drag past a quarter of the width moves one page; a touch that never became a
 * drag is reported as a tap. nextPageTask moves to the next page, wrapping around, while autoPlay
 * is set; touch handling pauses it on down and reschedules it after release. Dots are drawn over
 * the pages when there are at least two.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Slide show: every child added is one page, shown one at a time. Pages change by a horizontal
 * swipe or, after startAutoPlay, every few seconds. Dots at the navigation gravity show the
 * current page; a tap on a page reports its index to the AdClickListener.
 */
public class SlideViewAd extends ViewGroup {

	public interface AdClickListener {
		void onClick(int index);
	}

	private static final long AUTO_PLAY_INTERVAL = 4000;

	private final int touchSlop;
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int navGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	private AdClickListener clickListener;
	private int currentPage;
	private float downX;
	/**
	 * Horizontal pixels the current drag has moved, added to every page's left edge; showPage
	 * resets it to 0.
	 */
	private float dragOffset;
	private boolean dragging;
	private boolean autoPlay;

	/**
	 * Advances with wrap-around: with 3 pages, page 2 goes to page 0. The task reposts itself only
	 * while autoPlay is set, so stopAutoPlay ends the loop.
	 */
	private final Runnable nextPageTask = new Runnable() {
		@Override
		public void run() {
			if (getChildCount() > 1) {
				showPage((currentPage + 1) % getChildCount());
			}
			if (autoPlay) {
				postDelayed(this, AUTO_PLAY_INTERVAL);
			}
		}
	};

	public SlideViewAd(Context context) {
		this(context, null);
	}

	public SlideViewAd(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setWillNotDraw(false);
	}

	/**
	 * 指示点的位置，如 Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
	 */
	public void setNavHorizontalGravity(int gravity) {
		navGravity = gravity;
		invalidate();
	}

	public void setOnItemClickListener(AdClickListener listener) {
		clickListener = listener;
	}

	public void startAutoPlay() {
		// Cancelling first keeps at most one task pending when this is called again.
		stopAutoPlay();
		autoPlay = true;
		postDelayed(nextPageTask, AUTO_PLAY_INTERVAL);
	}

	public void stopAutoPlay() {
		autoPlay = false;
		removeCallbacks(nextPageTask);
	}

	private void showPage(int page) {
		currentPage = page;
		dragOffset = 0;
		requestLayout();
		invalidate();
	}

	@Override
	public void onViewRemoved(View child) {
		super.onViewRemoved(child);
		// Falls back to the first page when the shown page index no longer exists.
		if (currentPage >= getChildCount()) {
			currentPage = 0;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// The first pass measures each page at full width to find the tallest one, which
			// becomes the height unless the parent fixes it.
			child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
		// The second pass forces every page to the same final size, so each page fills the view.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			// With a width of 400, currentPage 1 and a drag of -100, page 0 sits at -500, page 1
			// at -100 and page 2 at 300.
			int left = (i - currentPage) * width + (int) dragOffset;
			getChildAt(i).layout(left, 0, left + width, b - t);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int count = getChildCount();
		if (count < 2) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float radius = 3 * density;
		float gap = 10 * density;
		// Dot centers are one gap apart, so total is the span from the first center to the last.
		float total = (count - 1) * gap;
		float startX;
		int horizontal = navGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if (horizontal == Gravity.LEFT) {
			startX = gap;
		} else if (horizontal == Gravity.RIGHT) {
			startX = getWidth() - gap - total;
		} else {
			// When centered, with a width of 400 and 5 dots at density 1, total is 40 and the
			// first dot is at 180.
			startX = (getWidth() - total) / 2f;
		}
		// For TOP the dots sit one gap below the top edge; otherwise they sit one gap above the
		// bottom.
		float y = (navGravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? gap : getHeight() - gap;
		for (int i = 0; i < count; i++) {
			// The dot of the current page is opaque white; the others are translucent white.
			dotPaint.setColor(i == currentPage ? 0xFFFFFFFF : 0x88FFFFFF);
			canvas.drawCircle(startX + i * gap, y, radius, dotPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// 横向拖动才由本控件处理，点击交给页面自己
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				// Intercepting hands the rest of the gesture to onTouchEvent; because dragging is
				// already set, the following moves there skip the slop check.
				dragging = true;
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			dragging = false;
			// Pauses auto play for the length of the touch; ACTION_UP or ACTION_CANCEL reschedules
			// it.
			removeCallbacks(nextPageTask);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging || Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
				// Stops a parent such as a scroll view from taking the drag away.
				getParent().requestDisallowInterceptTouchEvent(true);
				dragOffset = ev.getX() - downX;
				requestLayout();
			}
			return true;
		case MotionEvent.ACTION_UP:
			int count = getChildCount();
			if (dragging && count > 0) {
				int page = currentPage;
				// With a width of 400, a drag beyond 100 px changes the page. The index is
				// clamped, so dragging past the last page stays on it.
				if (dragOffset < -getWidth() / 4f) {
					page = Math.min(count - 1, currentPage + 1);
				} else if (dragOffset > getWidth() / 4f) {
					page = Math.max(0, currentPage - 1);
				}
				showPage(page);
			} else if (clickListener != null && count > 0) {
				clickListener.onClick(currentPage);
			}
			dragging = false;
			if (autoPlay) {
				removeCallbacks(nextPageTask);
				postDelayed(nextPageTask, AUTO_PLAY_INTERVAL);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			// showPage resets dragOffset, so a cancelled drag snaps back to the current page.
			showPage(currentPage);
			if (autoPlay) {
				removeCallbacks(nextPageTask);
				postDelayed(nextPageTask, AUTO_PLAY_INTERVAL);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removes the pending task, so it does not keep running after the view leaves the window.
		removeCallbacks(nextPageTask);
		super.onDetachedFromWindow();
	}
}
