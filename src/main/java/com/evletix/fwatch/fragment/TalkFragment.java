/*
 * Hosts a two-page pager, messages and contacts, switched by two radio buttons in the title bar,
 * plus a title-bar icon that opens a search screen for whichever page is current. The view is
 * built once and cached, but the friend list reference is re-read from ChatManager on every
 * onCreateView. A badge on the contacts radio is shown or hidden by loadOnce depending on the
 * current user's unpassed verification count. When the friend list is empty, the contacts tab is
 * selected on first build and again each time onVisible runs.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.badge.widget.BadgeView;
import com.evletix.fwatch.activity.AddrSearchActivity;
import com.evletix.fwatch.activity.HistoryMsgSearchActivity;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.view.FixedViewPager;
import com.evletix.fwatch.view.TitleBar;

import java.util.List;

public final class TalkFragment extends BaseFragment implements View.OnClickListener {
	private View rootView = null;
	FixedViewPager pager = null;
	private List<ChatFriend> friends = null;
	/**
	 * Page indices used by onClick and the adapter; getCount returns PAGE_COUNT, so positions are
	 * only 0 and 1.
	 */
	private static int PAGE_COUNT = 2;
	private static int PAGE_MESSAGES = 0;
	private static int PAGE_CONTACTS = 1;

	/**
	 * 标题栏右边按钮
	 */
	private ImageButton iconButton;
	private RadioGroup tabGroup;

	private RadioButton talkRadio;

	private BadgeView badgeView;

	Context context;

	/**
	 * Dereferences friends and talkRadio, which are assigned in onCreateView.
	 */
	@Override
	protected void onVisible() {
		super.onVisible();

		if (friends.size() == 0) {
			// performClick runs onClick, which checks radio1 and jumps to the contacts page.
			talkRadio.performClick();
		}

	}



	/**
	 * Only visibility changes: any non-zero count shows the badge, zero hides it; the null check
	 * covers calls made before the view is built.
	 */
	public void loadOnce() {
		int unpassCount = ChatManager.getInstance().getUnpassVerificationCount
				(UserManager.getInstance().userId);
		if(badgeView != null) {
			if (unpassCount == 0) {
				badgeView.setVisibility(View.GONE);
			} else {
				badgeView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Checking the group by the clicked id keeps the radio state in sync even when the click
		// comes from performClick.
		tabGroup.check(v.getId());
		switch (v.getId()) {
			case R.id.radio0:
				// false switches pages without the scroll animation.
				pager.setCurrentItem(PAGE_MESSAGES, false);
				break;
			case R.id.radio1:
				pager.setCurrentItem(PAGE_CONTACTS, false);
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		context = getActivity();
		// Re-read on every call, even when the cached view is reused, so onVisible checks the
		// latest list.
		friends = ChatManager.getInstance().allFriends;

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_talk, null,
					false);

			TitleBar titleBar = new TitleBar(getActivity(), rootView);
			titleBar.setLeftVisible(false).setTitle(R.string.main_tab_talk);

			// The radios live in the middle view added to the title bar, so they are looked up
			// there rather than in rootView.
			android.view.View view = titleBar.addMiddleView(R.layout.titlebar_talk);
			tabGroup = (RadioGroup) view.findViewById(R.id.radioGroup);
			view.findViewById(R.id.radio0).setOnClickListener(this);
			talkRadio = (RadioButton) view.findViewById(R.id.radio1);
			talkRadio.setOnClickListener(this);

			iconButton = (ImageButton) titleBar.addRightView(R.layout.layout_btn_icon)
					.findViewById(R.id.btn_icon);
			iconButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Page 0 opens HistoryMsgSearchActivity, page 1 opens AddrSearchActivity;
					// pager is assigned further down, which is fine because this runs only on a
					// later click.
					if (pager.getCurrentItem() == 0) {

						Intent start = new Intent();
						start.setClass(context,
								HistoryMsgSearchActivity.class);
						startActivity(start);
					} else if (pager.getCurrentItem() == 1) {

						Intent start = new Intent();
						start.setClass(context,
								AddrSearchActivity.class);
						startActivity(start);

					}
				}
			});

			pager = (FixedViewPager) rootView.findViewById(R.id.pager);
			// Child fragment manager, so the page fragments belong to this fragment rather than
			// the activity.
			TalkPagerAdapter adapter = new TalkPagerAdapter(getChildFragmentManager());
			pager.setAdapter(adapter);


			badgeView = new BadgeView(getActivity());
			badgeView.setTargetView(talkRadio);
			badgeView.setBadgeMargin(0, 8, 10, 0);//内容离各个边界的距离
			int px = (int) DisplayUtils.dpToPx(getActivity(), 5);
			badgeView.setWidth(px);
			badgeView.setHeight(px);
			badgeView.setHideOnNull(false);
			badgeView.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
			// Runs after badgeView exists so the first visibility update is applied.
			loadOnce();

			if (friends.size() == 0) {
				talkRadio.performClick();
			}

		}

		// Same detach as the splash screen: a cached view cannot be returned while still attached
		// to an old container.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	public final class TalkPagerAdapter extends FragmentPagerAdapter {


		public TalkPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Any position other than PAGE_MESSAGES gives the contacts page.
			if (position == PAGE_MESSAGES) {
				return new MessageFragment();
			} else {
				return new ContactsFragment2();
			}
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

}
