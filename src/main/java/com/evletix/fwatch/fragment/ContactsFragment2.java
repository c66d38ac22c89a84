/*
 * Builds an address-book screen: a header with add-friend, create-group and verification entries
 * (the last with a count badge) above a two-group expandable list. The first group is friends,
 * merged from ChatManager's mobile and other friend lists, and the second is ChatManager's groups.
 * The fragment registers as a socket package listener each time its view is created and
 * unregisters in onDestroyView. Incoming packages, chosen by trade code, refresh the friend group,
 * the adapter or the verification badge, and becoming visible rebuilds the friend group the same
 * way. The private loadOnce here only refreshes the badge and is separate from the base class's
 * private method of the same name.
 */
package com.evletix.fwatch.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.badge.widget.BadgeView;
import com.evletix.fwatch.activity.AddFriendActivity;
import com.evletix.fwatch.activity.AddGroupMemberActivity;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.FriendDetailActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.VerificationActivity;
import com.evletix.fwatch.adapter.PinnedAddressBookAdapter;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.view.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 用来显示该watch所在用户的好友列表, 群组列表.
 * 
 */
public final class ContactsFragment2 extends BaseFragment implements
		PackageListener {

	Context context;

	/**
	 * Filled from UserManager on each friend-detail click and passed on as "user_id".
	 */
	Integer currentUserId;

	private View rootView, headerView;

	private LayoutInflater layoutInflater;

	/** 验证入口上的角标 */
	private BadgeView badgeView;

	/** 要显示的列表 */
	private PinnedHeaderExpandableListView listView;

	/** 分组标题 */
	private String[] groupTitles = new String[2];

	/** 列表数据, 固定为2组. */
	List<List<ChatFriend>> friendGroups;

	private PinnedAddressBookAdapter adapter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evletix.fwatch.fragment.BaseFragment#onLazyLoad()
	 */
	@Override
	protected final void onLazyLoad() {
		// Lazy load only refreshes the badge; the friend list is refreshed by onVisible.
		loadOnce();
		super.onLazyLoad();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evletix.fwatch.socket.PackageListener#onPackageReceived(com.evletix.fwatch
	 * .socket.WatchChatNetBaseStruct.BasePackage)
	 */
	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage bp) {
		switch (bp.mTradeCode) {
		case 2014:
			// The cast is tied to trade code 2014. The group 0 list is cleared and refilled in
			// place, so friendGroups and anything holding that list keep pointing to the same
			// object.
			WatchChatNetBaseStruct.GetFriendsRecv friends = (WatchChatNetBaseStruct.GetFriendsRecv) bp;
			if (friends.result != 0) {
				ActivityStack.getInstance();
				Activity currentActivity = ActivityStack.getTopActivity();

				// Skipped when another activity is on top or when onCreateView has not yet built
				// the adapter.
				if (currentActivity instanceof MainActivity && adapter != null) {
					ArrayList<ChatFriend> list = (ArrayList<ChatFriend>) friendGroups
							.get(0);// 获取下表是0的朋友集群放到list集合
					list.clear();// 清空
					ChatManager cm = ChatManager.getInstance();
					list.addAll(cm.mobileFriends);// 添加手机好友
					list.addAll(cm.otherFriends);// 添加手表好友
					adapter.notifyDataSetChanged();// 刷新数据
				}
			}
			break;
		case 2045:
			adapter.notifyDataSetChanged();// 刷新数据
			break;
		case 2048:
			// Only a non-empty vers list refreshes the badge and the main screen's unread count.
			WatchChatNetBaseStruct.AppAddFriendConfirmReq appAddFriendConfirmReq = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) bp;
			int vers = appAddFriendConfirmReq.vers.size();
			if (vers > 0) {
				loadOnce();
				ActivityStack.getInstance();
				Activity activity = ActivityStack.getTopActivity();// 获取栈顶activity
				// The top of the stack may be null or a different activity; then only the badge is
				// updated.
				if (activity != null) {
					if (activity instanceof MainActivity) {// 判断是否在mainactivity
						((MainActivity) activity).refreshUnreadCount();
					}
				}
			}
			break;
		case 2017:
			WatchChatNetBaseStruct.WatchAddFriendConfirmReq addFriendConfirmReq = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) bp;
			int vers2 = addFriendConfirmReq.vers.size();
			if (vers2 > 0) {
				loadOnce();
				// Casts the host activity directly, so this branch expects the fragment to be
				// hosted by MainActivity.
				MainActivity activity = (MainActivity) getActivity();
				activity.refreshUnreadCount();
				activity.refreshBadges();
			}
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evletix.fwatch.fragment.BaseFragment#onVisible()
	 */
	@Override
	protected final void onVisible() {
		// A null adapter means the view has not been created yet, so there is nothing to refresh.
		if (adapter != null) {
			ArrayList<ChatFriend> list = (ArrayList<ChatFriend>) friendGroups
					.get(0);
			list.clear();
			ChatManager cm = ChatManager.getInstance();
			list.addAll(cm.mobileFriends);
			list.addAll(cm.otherFriends);
			adapter.notifyDataSetChanged();
		}
		// Same guard for the badge, since loadOnce writes to badgeView.
		if (badgeView != null) {
			loadOnce();
		}

		super.onVisible();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layoutInflater = inflater;
		// The root view and list are built once per fragment instance; later calls reuse them with
		// their listeners and data.
		if (rootView == null) {
			context = getActivity();
			rootView = inflater.inflate(R.layout.fragment_addr, null);

			// / 添加朋友, 建组, 验证
			headerView = layoutInflater.inflate(R.layout.list_header_addr, null);
			// The badge sits vertically centred at the right of the verification text view.
			badgeView = new BadgeView(context);
			badgeView.setBadgeGravity(Gravity.CENTER_VERTICAL
					| Gravity.RIGHT);
			View target = headerView.findViewById(R.id.tv_ver);
			badgeView.setTargetView(target);
			// 添加朋友
			headerView.findViewById(R.id.ll_new_friend).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent();
							i.setClass(context, AddFriendActivity.class);
							startActivity(i);
						}
					});
			// 建组
			headerView.findViewById(R.id.ll_gruop).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent();
							i.setClass(context, AddGroupMemberActivity.class);
							i.putExtra("group_id", -1);
							startActivity(i);
						}
					});
			// 验证
			headerView.findViewById(R.id.ll_verify).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							startActivity(new Intent(context,
									VerificationActivity.class));
						}
					});

			listView = (PinnedHeaderExpandableListView) rootView
					.findViewById(R.id.explistview);

			listView.setChildDivider(getResources().getDrawable(
					R.drawable.divider_line));
			listView.setDivider(getResources().getDrawable(
					R.drawable.divider_line));
			listView.setCacheColorHint(Color.WHITE);

			// The header is added before setAdapter, and false as the last argument keeps it from
			// being selectable as a list item.
			listView.addHeaderView(headerView, null, false);

			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// Bounds-checks the child position against the clicked group's current list
					// before indexing it.
					if ((childPosition >= 0)
							&& (childPosition < ((List<ChatFriend>) friendGroups
									.get(groupPosition)).size())) {
						ChatFriend currentFriend = (ChatFriend) ((List<ChatFriend>) friendGroups
								.get(groupPosition)).get(childPosition);
						if (currentFriend != null) {
							// A non-negative group id opens a chat with the user and group ids. A
							// negative one, e.g. -1, is treated as a single friend and opens the
							// detail screen.
							if (currentFriend.getGrounpId() >= 0) {
								Intent i = new Intent(context,
										ChatActivity.class);
								i.putExtra("user_id", currentFriend.getUserId());
								i.putExtra("group_id",
										currentFriend.getGrounpId());
								startActivity(i);
							} else {
								Intent i;
								FriendListCache friendListCache = FriendListCache
										.getInstance();
								WatchInfoRsp currentWatch = WatchManager
										.getInstance().findWatch(
												Integer.valueOf(currentFriend.getUserId()));
								// Both outcomes of this check start FriendDetailActivity with the
								// same extras: current user id, friend id and send_msg true.
								if ((friendListCache
										.getFriendList(currentFriend
												.getUserId()) != null)
										&& (currentWatch != null)) {
									i = new Intent(context,
											FriendDetailActivity.class);
									currentUserId = UserManager.getInstance().userId;
									i.putExtra("user_id", currentUserId);
									i.putExtra("friend_id",
											currentFriend.getUserId());
									i.putExtra("send_msg", true);
									startActivity(i);
								} else {
									i = new Intent(context,
											FriendDetailActivity.class);
									currentUserId = UserManager.getInstance().userId;
									i.putExtra("user_id", currentUserId);
									i.putExtra("friend_id",
											currentFriend.getUserId());
									i.putExtra("send_msg", true);
									startActivity(i);
								}
							}
						}
					}
					// Returning false leaves the click unconsumed, so default list handling still
					// runs.
					return false;
				}
			});
			ChatManager chatManager = ChatManager.getInstance();
			this.friendGroups = new ArrayList<List<ChatFriend>>();
			// Group 0 is a fresh list with mobile friends first and then other friends; group 1 is
			// ChatManager's groups list itself, not a copy.
			List<ChatFriend> friends = new ArrayList<ChatFriend>();
			friends.addAll(chatManager.mobileFriends);
			friends.addAll(chatManager.otherFriends);

			this.friendGroups.add(friends);
			this.friendGroups.add(chatManager.groups);
			this.groupTitles[0] = getResources()
					.getString(R.string.watch_friend);
			this.groupTitles[1] = getResources().getString(R.string.groups);

			listView.setHeaderView(layoutInflater.inflate(
					R.layout.group_head, listView, false));

			this.adapter = new PinnedAddressBookAdapter(this.friendGroups,
					this.groupTitles, this.context, this.listView);

			listView.setAdapter(this.adapter);

			// Expands both groups; the loop bound follows groupTitles, which is fixed at 2.
			for (int i = 0; i < this.groupTitles.length; i++) {
				listView.expandGroup(i);
			}

		}
		// A View can have only one parent, so a cached root still attached to an old container is
		// detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();

		if (null != parent) {
			parent.removeView(rootView);
		}
		// Registered on every view creation and removed in onDestroyView, which ties package
		// handling to the view's lifetime.
		PackageListenerRegistry.getInstance().addListener(this);

		return rootView;
	}
	
	@Override
	public final void onDestroyView() {
		PackageListenerRegistry.getInstance().removeListener(this);
		super.onDestroyView();
	}
	private void loadOnce() {
		// Reads the unpassed verification count for the logged-in user's local id.
		int num = UserManager.getInstance().userId;// 获取用户在本地的id
		int t = ChatManager.getInstance().getUnpassVerificationCount(
				Integer.valueOf(num));
		// Counts above 99 are capped in text, e.g. 150 shows "99+", while 5 goes through
		// setBadgeCount.
		if (t > 99) {
			badgeView.setText("99+");
			return;
		}
		badgeView.setBadgeCount(t);
	}

}
