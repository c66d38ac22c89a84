package com.evletix.fwatch.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Slide view for the subject pages: the same swipe and page dots as SlideViewAd, without auto
 * play (the pages are grids that handle their own item clicks).
 */
public class SlideViewSub extends SlideViewAd {

	public SlideViewSub(Context context) {
		super(context);
	}

	public SlideViewSub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
