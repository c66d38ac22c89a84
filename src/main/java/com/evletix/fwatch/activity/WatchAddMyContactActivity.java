/*
 * Lets the phone user pick contacts for a watch to befriend, and sends the add-friend request for
 * the chosen one. onCreate puts into a single expanded group the phone user's other friends (minus
 * the watch itself) and the mobile friends. It then marks as ADDED every entry already in the
 * watch's cached friend list, and the adapter drops those entries from the list. Tapping Add opens
 * a popup, and confirming sends the request and records pendingUserId. When a 2016 response with
 * result 0 arrives while this activity is on top, the pending entry becomes WAIT_VERIFY and its
 * row is redrawn. The watch id travels as the "watch_userid" extra and is saved and restored under
 * the same key.
 */
package com.evletix.fwatch.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.ActivityStack;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.PinnedHeaderExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WatchAddMyContactActivity extends BaseActivity implements PackageListener {

	private PinnedHeaderExpandableListView listView;
	private View headerView;
	/**
	 * The one list shared by onCreate, the adapter and the response handler; the adapter removes
	 * entries from it as they are found ADDED.
	 */
	private List<ContactGroup> groups;
	private ContactListAdapter adapter;

	int watchUserId;
	public static final String TAG = WatchAddMyContactActivity.class.getSimpleName();

	/**
	 * Maps each row holder to the user id it was last bound to in getChildView; a recycled holder
	 * overwrites its old id. The response handler uses it to find the visible row for
	 * pendingUserId.
	 */
	private Map<ContactViewHolder, Integer> holderUserIds = new HashMap<ContactViewHolder, Integer>();
	
	/**
	 * Starts at 0 and is replaced only by the dialog's confirm button; the 2016 handler matches
	 * rows against whatever value is current.
	 */
	Integer pendingUserId = 0;// 正在等待验证的用户Id

	/**
	 * With a null bundle watchUserId keeps its current value; only a saved state supplies one
	 * here.
	 */
	private void loadUserId(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState.getInt("watch_userid");
		}
		Log.i(TAG, "initData():watch_userid=" + watchUserId);
	}

	private View dialogView;
	PopupWindow popupWindow;

	/**
	 * Builds a full-screen popup with a verification message prefilled from the i_am string and
	 * the watch's nickname. A failure while building or showing it is logged, and no dialog
	 * appears.
	 */
	private void showAddContactDialog(final int userId) {
		try {
			dialogView = getLayoutInflater().inflate(
					R.layout.dialog_add_contact, null);
			popupWindow = new PopupWindow(dialogView, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
					true);
			popupWindow.setOutsideTouchable(false);
			dialogView.setFocusableInTouchMode(true);

			// Input passes through both watchers; the length cap comes from the
			// verify_message_limit integer resource.
			final EditText valitate = (EditText) dialogView
					.findViewById(R.id.valitate);
			valitate.addTextChangedListener(new LengthLimitWatcher(valitate,
					new InputFilterWatcher(valitate, null, 255), getResources()
							.getInteger(
									R.integer.verify_message_limit)));
			// Looks up the watch's nickname among otherFriends by watchUserId; the first match
			// ends the search.
			String nick = null;
			for (ChatFriend c : ChatManager.getInstance().otherFriends) {
				if (c.getUserId() == watchUserId) {
					nick = c.getNicName().trim();
					break;
				}
			}
			valitate.setText(getResources().getString(R.string.i_am) + nick);
			dialogView.findViewById(R.id.btn_cancel).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissDialog();
						}
					});
			dialogView.findViewById(R.id.btn_confirm).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismissing first is harmless because valitate still refers to the
							// inflated view, so its text can be read afterwards.
							dismissDialog();
							String msg = valitate.getText().toString();
							// Set before sending so the response handler can tell which row the
							// reply belongs to.
							pendingUserId = userId;
							ChatFriend w = ChatManager.getInstance().getFriendByUserId(watchUserId);
							ChatFriend f = ChatManager.getInstance().getFriendByUserId(userId);
							// fPinyin is the initial of the watch's nickname and gPinyin that of
							// the contact being added; both go out with the request.
							String fPinyin = PinyinUtils.getPinyinInitial(w.getNicName());
							String gPinyin = PinyinUtils.getPinyinInitial(f.getNicName());
							// The progress dialog appears only when the request call reports true;
							// onPackageReceived hides it when a 2016 package arrives.
							if(WatchChatRequests.controlWatchAddAppFriend(UserManager.getInstance().userId, 
									watchUserId, userId, "", "", msg, fPinyin, gPinyin)) {
								showProgressDialog();
							}
						}
					});

			// The popup is centred over the decor view, and it is made focusable only after it is
			// shown.
			if (popupWindow != null && !popupWindow.isShowing()) {
				popupWindow.showAtLocation(
						getWindow().getDecorView(), Gravity.CENTER, 0, 0);
					popupWindow.setFocusable(true);
			}
		} catch (Exception e) {
			Log.e(TAG, "showAddContactDialog failed", e);

		}
	}

	/**
	 * Does nothing unless the popup exists and is showing; focus is dropped before dismissing.
	 */
	private void dismissDialog() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.setFocusable(false);
			popupWindow.dismiss();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_add_my_contact;
	}

	/**
	 * Row states: every ContactItem starts as NOT_ADDED, onCreate may set ADDED, and a successful
	 * 2016 reply sets WAIT_VERIFY.
	 */
	private static final class FriendStatus {
		public static final int NOT_ADDED = 1;
		public static final int ADDED = 2;
		public static final int WAIT_VERIFY = 3;
	}

	private static final class ContactItem {
		public ChatFriend friend;
		public int status;

		public ContactItem(ChatFriend friend) {
			super();
			this.friend = friend;
			this.status = FriendStatus.NOT_ADDED;
		}
	}

	private static final class ContactGroup {
		public String title;
		public List<ContactItem> members;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadUserId(savedInstanceState);

		// Runs after loadUserId, so when an intent is present its extra replaces any saved value,
		// and a missing extra gives 0.
		Intent intent = getIntent();
		if (intent != null) {
			watchUserId = intent.getIntExtra("watch_userid", 0);
		}

		setTitleBar(R.string.tv_new_friend);

		headerView = LayoutInflater.from(this).inflate(
						R.layout.list_header_search, null);
		headerView.findViewById(R.id.ll_constact_serach).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								Log.i(TAG, "进入搜索页面");
								Intent i = new Intent(
										WatchAddMyContactActivity.this,
										AddFriendActivity.class);
								i.putExtra("user_id", watchUserId);
								startActivity(i);
								// Finishing here means leaving for search closes this list, so it
								// is not on the back stack.
								finish();
							}
						});

		listView = (PinnedHeaderExpandableListView) findViewById(R.id.explistview);
		// Passing false makes the search header non-selectable; only its inner search area reacts
		// to taps.
		listView.addHeaderView(headerView, null, false);
		listView.setDivider(getResources().getDrawable(R.drawable.divider_line));
		listView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Log.i(TAG, groupPosition + "," + childPosition);
				return false;
			}
		});
		// Returning true consumes every group tap, so the list's default collapse never runs and
		// the groups expanded below stay open.
		listView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return true;
			}
		});

		List<ContactGroup> grps = new ArrayList<WatchAddMyContactActivity.ContactGroup>();

		ContactGroup g = new ContactGroup();
		g.title = getResources().getString(R.string.parents_know);
		g.members = new ArrayList<WatchAddMyContactActivity.ContactItem>();
		List<ChatFriend> friends = ChatManager.getInstance().otherFriends;
		for (ChatFriend f : friends) {
			// Skips the watch itself; mobile friends below are appended without this check.
			if (f.getUserId() == watchUserId) continue;
			g.members.add(new ContactItem(f));
		}
		List<ChatFriend> mobiles = ChatManager.getInstance().mobileFriends;
		for (ChatFriend f : mobiles) {
			g.members.add(new ContactItem(f));
		}
		grps.add(g);

		// 标记手表已有的好友状态
		int userId = watchUserId;
		// Merges the watch's otherDeviceFriends and deviceFriends from the cache; a missing list
		// or sublist adds nothing.
		List<ChatFriend> lst = new ArrayList<ChatFriend>();
		FriendList list = FriendListCache.getInstance().getFriendList(userId);
		if (list != null) {
			if (list.otherDeviceFriends != null)
				lst.addAll(list.otherDeviceFriends);
			if (list.deviceFriends != null)
				lst.addAll(list.deviceFriends);
		}
		// Compares every member with every cached friend by user id and stops at the first match;
		// a group with null members ends the whole loop.
		for (ContactGroup grp : grps) {
			if (grp.members == null) break;
			for (ContactItem item : grp.members) {
				for (ChatFriend f : lst) {
					if (item.friend.getUserId() == f.getUserId()) {
						item.status = FriendStatus.ADDED;
						break;
					}
				}
			}
		}

		groups = grps;
		if (null == groups) {
			groups = new ArrayList<ContactGroup>();
		}

		listView.setHeaderView(getLayoutInflater().inflate(
				R.layout.group_head, listView, false));
		adapter = new ContactListAdapter(this);
		listView.setAdapter(adapter);
		// Expands every group at startup; with group taps consumed, they stay expanded.
		int len = groups.size();
		for (int i = 0; i < len; i++) {
			listView.expandGroup(i);
		}
		// Registers for socket packages for the activity's lifetime; onDestroy removes it before
		// calling super.
		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		PackageListenerRegistry.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Logs the value held before the bundle is read back in the next step.
		Log.i(TAG, "onRestoreInstanceState():watch_userid=" + watchUserId);
		loadUserId(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
		outState.putInt("watch_userid", watchUserId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 组视图的ViewHolder类
	 * */
	private final class GroupViewHolder {
		ContactGroup group;
		int count;
		View view;
		ImageView icon;

		TextView title;

		TextView countText;

		public GroupViewHolder(LayoutInflater factory) {
			this.view = factory.inflate(R.layout.group, null);
			// Tagging the view with its holder lets getGroupView recover the holder from a
			// recycled convertView.
			this.view.setTag(this);
			icon = (ImageView) this.view.findViewById(R.id.groupIcon);
			title = (TextView) this.view.findViewById(R.id.groupto);
			countText = (TextView) this.view.findViewById(R.id.tv_count);
		}
	}

	/**
	 * 子项的ViewHolder类
	 * */
	private final class ContactViewHolder {
		ContactItem item;
		List<ContactItem> items;
		View view;
		private ImageView avatar;
		public TextView markName;
		public Button addButton;
		private ImageView deviceTypeIcon;

		public ContactViewHolder(LayoutInflater factory) {
			this.view = factory.inflate(R.layout.listitem_add_contact, null);
			this.view.setTag(this);
			avatar = (ImageView) this.view.findViewById(R.id.iv_head);
			markName = (TextView) this.view.findViewById(R.id.tv_mark_name);
			addButton = (Button) this.view.findViewById(R.id.btn_add);
			deviceTypeIcon = (ImageView) this.view.findViewById(R.id.device_type);
			// Taps act only while the label equals the add string, so Added and wait-verify rows
			// ignore them. The item is read at tap time, so it is whatever was last bound to this
			// holder.
			addButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (((Button) v).getText().equals(getResources().getString(
									R.string.add))) {
						showAddContactDialog(item.friend.getUserId());
					}
				}
			});
		}

		/**
		 * Expects item and items to be set first, as getChildView does. The avatar loads from the
		 * icon URL when there is one; otherwise a watch default or the generic default is used.
		 */
		void bind() {
			if (!CommonUtils2.isNullOrEmpty(item.friend.getIconUrl())) {
				ImageLoader.getInstance().displayImage(
						item.friend.getIconUrl(), this.avatar,
						HeadImageOptions.getDefaultOptions());
			} else {
				if(item.friend.getDeviceType()==ChatFriend.DEVICE_WACTH){
					this.avatar.setImageResource(R.drawable.default_watch_head);
				}else{
					this.avatar.setImageResource(R.drawable.default_head);
				}
			}
			this.markName.setText(item.friend.getShowName());

			// An ADDED item is also removed from the group's member list, the same list the
			// adapter counts.
			if (item.status == FriendStatus.ADDED) {
				this.addButton.setText(getResources().getString(
						R.string.added));
				items.remove(item);
			} else if (item.status == FriendStatus.WAIT_VERIFY) {
				this.addButton.setText(getResources()
						.getString(R.string.wait_verify));
			} else {
				this.addButton.setText(getResources()
						.getString(R.string.add));
			}

			// Phone, watch, MTK and toy devices each get their own badge; any other type hides the
			// badge.
			if (item.friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
				deviceTypeIcon.setImageResource(R.drawable.ic_phone4);
				deviceTypeIcon.setVisibility(View.VISIBLE);
			} else if (item.friend.getDeviceType() == ChatFriend.DEVICE_WACTH) {
				deviceTypeIcon.setImageResource(R.drawable.ic_watch4);
				deviceTypeIcon.setVisibility(View.VISIBLE);
			} else if (item.friend.getDeviceType() == ChatFriend.DEVICE_MTK) {
				deviceTypeIcon.setImageResource(R.drawable.ic_mtk);
				deviceTypeIcon.setVisibility(View.VISIBLE);
			} else if (item.friend.getDeviceType() == ChatFriend.DEVICE_TOY) {
				deviceTypeIcon.setImageResource(R.drawable.ic_toy);
				deviceTypeIcon.setVisibility(View.VISIBLE);
			} else {
				deviceTypeIcon.setVisibility(View.GONE);
			}
		}
	}

	private final class ContactListAdapter extends BaseExpandableListAdapter
			implements PinnedHeaderExpandableListView.PinnedHeaderAdapter {
		private Context context;
		private LayoutInflater inflater;
		/**
		 * Header states keyed by group position, filled only through setGroupClickState.
		 */
		private SparseIntArray pinnedStates = new SparseIntArray();

		public ContactListAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}

		/**
		 * Returns the state last stored by setGroupClickState, or 0.
		 */
		@Override
		public int getPinnedHeaderState(int groupPosition) {
			if (pinnedStates.indexOfKey(groupPosition) >= 0) {
				return pinnedStates.get(groupPosition);
			} else {
				return 0;
			}
		}

		// 2: last child of the group, 0: collapsed group header, 1: otherwise
		@Override
		public int getPinnedChildState(int groupPosition, int childPosition) {
			if (groupPosition < 0) {
				return 0;
			}
			// Checked before the -1 test. For a group of 5 children, child 4 gives 2. For an empty
			// group, childPosition -1 equals 0 - 1 and also gives 2.
			if (childPosition == getChildrenCount(groupPosition) - 1) {
				return 2;
			}
			if (childPosition == -1
					&& !listView.isGroupExpanded(groupPosition)) {
				return 0;
			}
			return 1;
		}

		@Override
		public void configurePinnedHeader(View header, int groupPosition) {
			ContactGroup grp = groups.get(groupPosition);
			String title = grp.title;
			((TextView) header.findViewById(R.id.groupto)).setText(title);
		}

		@Override
		public void setGroupClickState(int groupPosition, int state) {
			pinnedStates.put(groupPosition, state);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groups.get(groupPosition).members.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Every child shares id 0, which fits hasStableIds returning false.
			return 0;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			ContactViewHolder viewHolder;
			// A recycled row brings its holder through the view tag, so views are inflated only
			// for new rows.
			if (convertView != null) {
				viewHolder = (ContactViewHolder) convertView.getTag();
			} else {
				viewHolder = new ContactViewHolder(this.inflater);
			}

			// Holder state is updated before bind because bind reads item and items.
			ContactItem item = groups.get(groupPosition).members
					.get(childPosition);
			List<ContactItem> items = groups.get(groupPosition).members;
			viewHolder.item = item;
			viewHolder.items = items;
			viewHolder.bind();

			// Recorded after binding so the response handler can rebind this holder by user id.
			holderUserIds.put(viewHolder, item.friend.getUserId());

			return viewHolder.view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			
			// ADDED entries are gathered first and removed afterwards, so the list is not modified
			// while it is being iterated.
			List<ContactItem> removes = new ArrayList<WatchAddMyContactActivity.ContactItem>();
			for(ContactItem it: groups.get(groupPosition).members){
				if(it.status == FriendStatus.ADDED){
					removes.add(it);
				}
			}
			// Each count call prunes the shared list. For example, 4 members with one ADDED
			// returns 3, and the list keeps 3 entries from then on.
			groups.get(groupPosition).members.removeAll(removes);
			
			return groups.get(groupPosition).members.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groups.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder;
			if (convertView != null) {
				viewHolder = (GroupViewHolder) convertView.getTag();
			} else {
				viewHolder = new GroupViewHolder(this.inflater);
			}
			ContactGroup grp = groups.get(groupPosition);
			// Reads the list size without pruning, so it reflects whatever getChildrenCount or
			// bind last left.
			int count = grp.members.size();
			viewHolder.group = grp;
			viewHolder.count = count;
			viewHolder.icon
					.setImageResource(isExpanded ? R.drawable.arrow_down
							: R.drawable.arrow_right);
			viewHolder.title.setText(viewHolder.group.title);
			viewHolder.countText.setText(viewHolder.count + "");
			return viewHolder.view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	@Override
	public void onPackageReceived(WatchChatNetBaseStruct.BasePackage aPackage) {
		// Packages are ignored unless this activity is on top of ActivityStack, even though it
		// stays registered while in the background.
		Activity top = ActivityStack.getInstance().getTopActivity();
		if (top == null || !(top instanceof WatchAddMyContactActivity)) {
			return;
		}
		// 2016: response to the add-friend request sent for the watch
		if (aPackage.mTradeCode == 2016) {
			// The progress dialog is hidden for every 2016 response, whether or not it reports
			// success.
			hideProgressDialog();
			if (aPackage != null
					&& aPackage instanceof WatchChatNetBaseStruct.AddFriendForWatchRecv
					&& ((WatchChatNetBaseStruct.AddFriendForWatchRecv) aPackage).result == 0) {
				showToast(R.string.wait_verify);
				
				int status = FriendStatus.WAIT_VERIFY;
				// The labelled break stops both loops at the first item whose user id equals
				// pendingUserId; the Integer comparison uses equals, so it compares values rather
				// than references.
				if (pendingUserId != null) {
					ContactItem pending = null;
					outer: for (ContactGroup g : groups) {
						for (ContactItem c : g.members) {
							if (pendingUserId.equals(c.friend.getUserId())) {
								pending = c;
								break outer;
							}
						}
					}
					if (pending != null)
						pending.status = status;
					// Rebinds the one holder last mapped to the pending user, so the visible
					// button shows wait-verify at once.
					outer: for (Map.Entry<ContactViewHolder, Integer> entry : holderUserIds.entrySet()) {
						if (entry.getValue().intValue() == pendingUserId.intValue()) {
							entry.getKey().bind();
							break outer;
						}
					}
				}
				// Redraws all rows, so every view picks up the new status.
				if (adapter != null)
					adapter.notifyDataSetChanged();
				
			}
		}
	}
}
