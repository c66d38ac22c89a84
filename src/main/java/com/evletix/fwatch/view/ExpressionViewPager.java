/*
 * Turns off paging while a long-press preview is shown. With the flag set through
 * setIsItemLongPress, the pager neither intercepts nor handles touches, so moves stay with the
 * page's own views. The caller must clear the flag when the preview ends, or swiping stays off.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 表情分页：长按预览表情时不翻页，手指可在表情间滑动切换预览。
 */
public class ExpressionViewPager extends ViewPager {

	private boolean itemLongPress = false;

	public ExpressionViewPager(Context context) {
		super(context);
	}

	public ExpressionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setIsItemLongPress(boolean longPress) {
		this.itemLongPress = longPress;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a preview is shown the page's grid keeps every move.
		if (itemLongPress) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (itemLongPress) {
			// Returning false here also stops the pager from consuming touches that reach it
			// directly.
			return false;
		}
		return super.onTouchEvent(ev);
	}
}
