package com.evletix.fwatch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView that keeps the title of the group at the top of the list pinned over the
 * rows (the view given to setHeaderView). When the last child of that group scrolls up, the
 * pinned title is pushed up with it. Tapping the pinned title collapses or expands its group.
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface PinnedHeaderAdapter {
		/**
		 * Click state of a group's pinned title, as last stored by setGroupClickState (0 when
		 * none): 0 expanded, 1 collapsed by a tap on the title.
		 */
		int getPinnedHeaderState(int groupPosition);

		/**
		 * How the pinned title looks when this row is at the top: 0 hidden, 1 shown, 2 pushed up
		 * (last child of the group). childPosition -1 stands for the group row.
		 */
		int getPinnedChildState(int groupPosition, int childPosition);

		/**
		 * Fills the pinned title with the group's data.
		 */
		void configurePinnedHeader(View header, int groupPosition);

		void setGroupClickState(int groupPosition, int state);
	}

	private View headerView;
	private boolean headerVisible;
	private int headerGroup = -1;
	private PinnedHeaderAdapter pinnedAdapter;
	private OnGroupClickListener groupClickListener;
	private final int touchSlop;
	private float downX;
	private float downY;
	private boolean headerTouched;

	public PinnedHeaderExpandableListView(Context context) {
		this(context, null);
	}

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOnScrollListener(this);
	}

	public void setHeaderView(View view) {
		headerView = view;
		if (view != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		pinnedAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
	}

	@Override
	public void setOnGroupClickListener(OnGroupClickListener listener) {
		super.setOnGroupClickListener(listener);
		groupClickListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		updateHeader(getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible && headerView != null) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	private void updateHeader(int flatPosition) {
		if (headerView == null || pinnedAdapter == null) {
			headerVisible = false;
			return;
		}
		long packed = getExpandableListPosition(flatPosition);
		int type = getPackedPositionType(packed);
		int group = type == PACKED_POSITION_TYPE_NULL ? -1 : getPackedPositionGroup(packed);
		int child = type == PACKED_POSITION_TYPE_CHILD ? getPackedPositionChild(packed) : -1;
		int state = pinnedAdapter.getPinnedChildState(group, child);
		int height = headerView.getMeasuredHeight();
		if (state == 0 || group < 0) {
			headerVisible = false;
			return;
		}
		if (headerGroup != group || !headerVisible) {
			pinnedAdapter.configurePinnedHeader(headerView, group);
			headerGroup = group;
		}
		int top = 0;
		if (state == 2 && getChildCount() > 0) {
			// 组内最后一项滚出时，标题被下一组顶上去
			int bottom = getChildAt(0).getBottom();
			if (bottom < height) {
				top = bottom - height;
			}
		}
		headerView.layout(0, top, headerView.getMeasuredWidth(), top + height);
		headerVisible = true;
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateHeader(firstVisibleItem);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (headerVisible && headerView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				headerTouched = downY <= headerView.getBottom();
				if (headerTouched) {
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (headerTouched && (Math.abs(ev.getX() - downX) > touchSlop || Math.abs(ev.getY() - downY) > touchSlop)) {
					headerTouched = false;
				}
				if (headerTouched) {
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (headerTouched) {
					headerTouched = false;
					onHeaderClick();
					return true;
				}
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private void onHeaderClick() {
		int group = headerGroup;
		if (group < 0 || pinnedAdapter == null) {
			return;
		}
		if (groupClickListener != null
				&& groupClickListener.onGroupClick(this, headerView, group, getExpandableListAdapter().getGroupId(group))) {
			return;
		}
		if (pinnedAdapter.getPinnedHeaderState(group) == 0 && isGroupExpanded(group)) {
			collapseGroup(group);
			pinnedAdapter.setGroupClickState(group, 1);
		} else {
			expandGroup(group);
			pinnedAdapter.setGroupClickState(group, 0);
		}
		setSelectedGroup(group);
	}
}
