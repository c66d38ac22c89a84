package com.evletix.fwatch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that tells onScrollBottomListener when it has been scrolled to the end of its
 * content (used to load the next page).
 */
public class ScrollBottomScrollView extends ScrollView {

	public interface ScrollBottomListener {
		void onScrollToBottom();
	}

	public ScrollBottomListener onScrollBottomListener;

	public ScrollBottomScrollView(Context context) {
		super(context);
	}

	public ScrollBottomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollBottomListener == null || getChildCount() == 0) {
			return;
		}
		View content = getChildAt(0);
		// 滚动到底部
		if (t > oldt && t + getHeight() >= content.getMeasuredHeight()) {
			onScrollBottomListener.onScrollToBottom();
		}
	}
}
