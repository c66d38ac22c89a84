/*
 * Horizontal adapter view that creates a view for every adapter item on each layout and places
 * them side by side, shifted left by scrollOffset. A GestureDetector turns drags into a clamped
 * scrollOffset and taps into performItemClick. A scroll change only requests a new layout, which
 * rebuilds the whole row. The data set observer and setAdapter trigger the same rebuild when the
 * data or the adapter changes.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表：按适配器顺序从左到右排列所有项，可左右拖动，点击某项回调 OnItemClickListener。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/**
	 * Pixels the row is shifted left, kept between 0 and maxOffset.
	 */
	private int scrollOffset = 0;
	/**
	 * Largest useful shift, set in onLayout from the total width of the items; it is 0 when all
	 * items fit.
	 */
	private int maxOffset = 0;
	private GestureDetector gestureDetector;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// Dropping the children means the next layout has no old views to reuse.
			removeAllViewsInLayout();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		super(context);
		init(context);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on receiving the gesture, so scroll
				// and tap events follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, which increases the shift.
				// With maxOffset 200 and an offset of 190, a move of 30 is clamped to 200.
				scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset + (int) distanceX));
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				Rect rect = new Rect();
				// A child's index equals its adapter position, because onLayout adds one child per
				// item, in order.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts at the left edge.
		scrollOffset = 0;
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Old children are offered back to the adapter as convert views.
		List<View> old = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			old.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		if (adapter == null) {
			return;
		}
		int height = bottom - top - getPaddingTop() - getPaddingBottom();
		int x = getPaddingLeft();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The child that had the same index before is passed as the convert view.
			View child = adapter.getView(i, i < old.size() ? old.get(i) : null, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
			// The width is unconstrained, so each item takes its natural width; the height may not
			// exceed the inner height.
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
			// Centers the item vertically within the padding.
			int childTop = getPaddingTop() + (height - child.getMeasuredHeight()) / 2;
			child.layout(x - scrollOffset, childTop, x - scrollOffset + child.getMeasuredWidth(),
					childTop + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// With padding of 10 on each side and items totalling 500, x ends at 510, so in a 320 px
		// wide view maxOffset is 510 + 10 - 320 = 200.
		maxOffset = Math.max(0, x + getPaddingRight() - (right - left));
		// When the items shrink, an offset past the new maximum is pulled back, and another layout
		// places the items there.
		if (scrollOffset > maxOffset) {
			scrollOffset = maxOffset;
			requestLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Drags are handled here even when they start on a child.
		gestureDetector.onTouchEvent(ev);
		// Intercepting on the first move takes a drag away from the child it started on, while
		// taps without movement still reach the children.
		return ev.getAction() == MotionEvent.ACTION_MOVE;
	}
}
