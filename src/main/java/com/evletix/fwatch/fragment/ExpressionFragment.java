/*
 * Shows contacts from ChatManager.friendMap as a paged grid. Each map entry becomes a ChatContact
 * (key as pinYin, value as name). The list is sorted with ChatContactComparator and cut into pages
 * of at most eight, each page a four-column grid inside a ViewPager with a circle indicator. A tap
 * on a grid item looks up the contact on the pager's current page and passes it to clickListener.
 * A long-press preview toggles a long-press flag on both the pager and ChatActivity.instance, and
 * onCreateView creates the collections and pager adapter that loadOnce fills, so it must run
 * first.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.adapter.FaceAdapter;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.talk.ChatContact;
import com.evletix.fwatch.talk.ChatContactComparator;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.view.ExpressionGridView;
import com.evletix.fwatch.view.ExpressionViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExpressionFragment extends BaseFragment implements
		AdapterView.OnItemClickListener {
	private View rootView = null;
	private ExpressionViewPager viewPager = null;
	private ExpressionPagerAdapter pagerAdapter;
	/**
	 * Parallel to pageViews: index i holds the contacts shown on page i, which lets taps be
	 * resolved by the pager's current item.
	 */
	private List<List<ChatContact>> expressionPages = null;
	private List<BaseAdapter> pageAdapters = null;
	private ChatContactComparator sorter;
	private Context context = null;

	private List<View> pageViews = null;

	/**
	 * Set by the host; taps are ignored while it is null.
	 */
	public OnExpressionClickListener clickListener = null;

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	private void loadOnce() {
		sorter = new ChatContactComparator();
		this.pageAdapters = new ArrayList<BaseAdapter>();
		ChatManager.getInstance();
		HashMap<String, String> friendMap = ChatManager.friendMap;

		ExpressionGridView.ExpressionPreviewListener mExpressionPreviewListener = new ExpressionGridView.ExpressionPreviewListener() {

			public void onPreviewShown() {
				viewPager.setIsItemLongPress(true);
				// Requires ChatActivity.instance to be non-null whenever a preview is shown or
				// dismissed.
				ChatActivity.instance.setItemLongPress(true);
			}

			public void onPreviewDismissed() {
				viewPager.setIsItemLongPress(false);
				ChatActivity.instance.setItemLongPress(false);
			}
		};

		List<ChatContact> allFriend = new ArrayList<ChatContact>();
		for (Map.Entry<String, String> entry : friendMap.entrySet()) {
			ChatContact chatContact = new ChatContact();
			chatContact.pinYin = entry.getKey();
			chatContact.name = entry.getValue();
			allFriend.add(chatContact);
		}
		// Sorted once here; the paging below follows this order.
		Collections.sort(allFriend, sorter);

		// number counts items on the current page and wraps to 0 after eight, which opens a new
		// page on the next item. E.g. 19 contacts give pages of 8, 8 and 3, and an empty map gives
		// no pages at all.
		int number = 0;
		List<ChatContact> currentPageList = null;

		for (ChatContact chatContact : allFriend) {
			if (number == 0) {
				currentPageList = new ArrayList<ChatContact>();
				// The page list is registered and handed to the grid and adapter while still
				// empty; the items added below go into this same list object.
				this.expressionPages.add(currentPageList);

				ExpressionGridView expressionGridView = new ExpressionGridView(
						this.context, currentPageList);

				expressionGridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
				// Superseded by the listener set further down, since an AdapterView keeps only one
				// item click listener.
				expressionGridView.setOnItemClickListener(this);
				expressionGridView.setNumColumns(4);
				expressionGridView.setBackgroundColor(Color.TRANSPARENT);
				expressionGridView.setHorizontalSpacing(10);
				expressionGridView.setVerticalSpacing(5);
				expressionGridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
				expressionGridView.setCacheColorHint(0);
				expressionGridView.setPadding(5, 0, 5, 0);
				expressionGridView.setSelector(new ColorDrawable(
						Color.TRANSPARENT));
				expressionGridView
						.setLayoutParams(new RelativeLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				expressionGridView.setGravity(Gravity.CENTER);

				expressionGridView
						.setShowExpressionPreview(mExpressionPreviewListener);

				expressionGridView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> arg0,
									View arg1, int position, long id) {
								List<ChatContact> list = expressionPages
										.get(viewPager.getCurrentItem());
								ChatContact chatContact = list.get(position);
								if ((clickListener != null)
										&& (chatContact != null))
									clickListener.onExpressionClick(chatContact);
							}
						});

				FaceAdapter adapter = new FaceAdapter(
						ExpressionFragment.this.context, currentPageList);
				expressionGridView.setAdapter(adapter);
				ExpressionFragment.this.pageAdapters.add(adapter);
				ExpressionFragment.this.pageViews.add(expressionGridView);
				// Tells the pager a page was added so that getCount is read again.
				ExpressionFragment.this.pagerAdapter.notifyDataSetChanged();

			}

			currentPageList.add(chatContact);
			number++;
			if (number == 8)
				number = 0;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Built once; later calls return the same root after detaching it from its previous
		// parent, since a View can have only one parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_show_express, null,
					false);
			context = inflater.getContext();
			pageViews = new ArrayList<View>();
			expressionPages = new ArrayList<List<ChatContact>>();
			viewPager = ((ExpressionViewPager) rootView.findViewById(R.id.pager));
			pagerAdapter = new ExpressionPagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			CirclePageIndicator indicator = ((CirclePageIndicator) rootView
					.findViewById(R.id.indicator));

			indicator.setViewPager(viewPager);
			indicator.setFillColor(getResources().getColor(R.color.titlebg));
			indicator.setPageColor(Color.GRAY);
			// Runs last because it fills pageViews and expressionPages and notifies pagerAdapter,
			// all of which are created just above.
			loadOnce();
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();

		if (null != parent) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	public static interface OnExpressionClickListener {
		public abstract void onExpressionClick(ChatContact chatContact);
	}

	public class ExpressionPagerAdapter extends PagerAdapter {
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container)
					.removeView((View) ExpressionFragment.this.pageViews
							.get(position));
		}

		public int getCount() {
			// The page count equals the number of grid views built in loadOnce.
			return pageViews.size();
		}

		public int getItemPosition(Object object) {
			// The base implementation reports positions as unchanged, so pages already shown are
			// not re-created on notifyDataSetChanged.
			return super.getItemPosition(object);
		}

		public Object instantiateItem(View container, int position) {
			((ViewPager) container)
					.addView(pageViews.get(position));
			// The page view itself is the key object, which is why isViewFromObject compares by
			// identity.
			return pageViews.get(position);
		}

		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
