/*
 * Pager adapter over a fixed list of views built in advance. Each page is the list element at its
 * position; it is added to the pager when instantiated and removed when destroyed, so the same
 * view object is reused each time.
 */
package com.evletix.fwatch.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public final class ViewPagerAdapter extends PagerAdapter {

	private ArrayList<View> views = null;
	private HashMap<Integer, View> viewCache = null;
	private Context context;

	public ViewPagerAdapter(Context context, ArrayList<View> views) {
		this.context = context;
		this.views = views;
		this.viewCache = new HashMap<Integer, View>();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return this.views.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager recreate every page on notifyDataSetChanged, so changes to
		// the views list show up.
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View view = this.views.get(position);
		((ViewPager) container).addView(view);
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The key returned by instantiateItem is the page view itself, so an identity comparison
		// is enough.
		return view == object;
	}

}
