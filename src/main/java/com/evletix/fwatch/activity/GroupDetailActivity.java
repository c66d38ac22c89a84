/*
 * Shows a chat group's members in a grid, plus its name, nickname and history settings. The group
 * is either the logged-in user's own or one held in FriendListCache for another account, told
 * apart by comparing userId with UserManager's userId. onCreate resolves the group through
 * loadGroup, wires the click handlers and registers with PackageListenerRegistry; onDestroy
 * unregisters. User actions send request packages through ChatSocketClient, and onPackageReceived
 * handles the replies by trade code, updating the group, refreshing MemberAdapter or closing the
 * screen. The deleteMode flag is shared: click and touch handlers set it, and the adapter reads it
 * to draw delete badges and hide the invite cell.
 */
package com.evletix.fwatch.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.leaking.slideswitch.ToggleButton;
import com.leaking.slideswitch.ToggleButton.OnToggleChanged;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.AddMemberInGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.BasePackage;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelGroupMemberReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.DelMemberFromGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetGroupMembersRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GetWatchGroupMembersReq;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.GroupNotifyRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.QuitGroupRecv;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct.QuitGroupReq;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatDbManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.NoScrollGridView;

import de.hdodenhof.circleimageview.CircleImageView;

public class GroupDetailActivity extends BaseActivity implements PackageListener {
	private NoScrollGridView membersGrid = null;
	private View editNameLayout = null;
	private View delMemberLayout = null;
	private TextView groupNameText = null;
	ChatGroup group = null;
	MemberAdapter adapter = null;
	private View quitGroupButton = null;
	private View delHistoryButton = null;
	boolean deleteMode = false;
	/**
	 * Request code for EditMarkNameActivity; onActivityResult only accepts a result carrying this
	 * same code.
	 */
	static int editNameRequest = 0;
	/**
	 * Account that owns the shown group, set by loadGroup. When it equals the logged-in userId the
	 * group is treated as the user's own, which decides visible rows, navigation targets and reply
	 * handling.
	 */
	int userId = 0;
    private ToggleButton showNicknameToggle;
    private View showNicknameLayout;

	/**
	 * Member picked for removal, stored when the delete request is sent and read back when the
	 * 2026 reply arrives. It stays -1 until then, and a second pick before the reply overwrites
	 * it.
	 */
	int selectedMemberId = -1;

	TextView deleteMemberText = null;

	/**
	 * Intent extras take priority over the saved bundle. A "group_id" key means the group is
	 * looked up in the cached friend list of "user_id". Without it, the group is ChatManager's
	 * currentGroup and the owner is the logged-in user.
	 */
	private void loadGroup(Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) bundle = extras; // use new extras
		if (bundle.containsKey("group_id")) {
			int groupId = bundle.getInt("group_id");
			userId = bundle.getInt("user_id");
			FriendList friend_list = FriendListCache.getInstance().getFriendList(userId);
			group = friend_list.findGroupById(groupId);
		} else { // in ChatManager
			ChatManager chatManager = ChatManager.getInstance();
			group = chatManager.currentGroup;
			userId = UserManager.getInstance().userId;
		}
		// Only non-empty member lists are sorted, so the grid order matches
		// group.getMember(position).
		if(0 != group.getMembers().size()){
		group.sort();
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_detail;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The new name goes into both the model and the label, so onStart, which runs again on
		// return, shows the same text.
		if (requestCode == editNameRequest && resultCode == Activity.RESULT_OK) {
			String markName = data.getStringExtra("new name"); // EditMarkNameActivity
			group.setMarkName(markName);
			groupNameText.setText(markName);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadGroup(savedInstanceState);
		setTitleBar(R.string.title_edit_group_detail);
		quitGroupButton = findViewById(R.id.quit_group);
		membersGrid = (NoScrollGridView) findViewById(R.id.gv_members);
		delMemberLayout = (View) findViewById(R.id.rl_del_mem);
		editNameLayout = (View) findViewById(R.id.rl_edit_name);
		groupNameText = (TextView) findViewById(R.id.tv_group_name);
		delHistoryButton = (View) findViewById(R.id.del_history);
		adapter = new MemberAdapter();
		membersGrid.setAdapter(adapter);
		showNicknameLayout = findViewById(R.id.ll_show_nicname);
		showNicknameToggle = (ToggleButton) findViewById(R.id.tb_onoff);
		deleteMemberText = (TextView) findViewById(R.id.tv_delmem);
		// The delete-member row appears only when the logged-in user is the group master and the
		// group is also their own.
		if(group.getGroupMasterId() == UserManager.getInstance().userId){
			if(userId == UserManager.getInstance().userId){
			delMemberLayout.setVisibility(View.VISIBLE);
			}
		}
		// For the user's own group, the toggle mirrors showNicnameType, where 1 means on. For
		// another account's group, history clearing is hidden and a member refresh is requested
		// instead.
		if (userId == UserManager.getInstance().userId) {
			showNicknameLayout.setVisibility(View.VISIBLE);
			if(group.getShowNicnameType() == 1){
				showNicknameToggle.toggleOn();
			}else{
				showNicknameToggle.toggleOff();
			}
		}else{
			delHistoryButton.setVisibility(View.GONE);
			int mAppid = UserManager.getInstance().userId;
			int mFriendid = userId;
			int mGroupux = group.getGrounpId();
			// The locally stored group version for this account and group is sent along with the
			// member request.
			int mGroupVersion = ChatManager.getInstance().dbManager.getGroupVersion(userId, group.getGrounpId());
			// Nothing is sent without a socket client or while the app is in the background; the
			// grid then keeps the cached members.
			if (ChatSocketClient.instance != null && AppState.isInForeground()) {
				GetWatchGroupMembersReq req = new GetWatchGroupMembersReq();
				req.appuserid = mAppid;
				req.friendUserId = mFriendid;
				req.groupid = mGroupux;
				req.groupVersion = mGroupVersion;
				ChatSocketClient.instance.sendPackage(req);
			}
		}

		delMemberLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips deleteMode and its label; notifyDataSetChanged makes the adapter show or
				// hide delete badges and the invite cell.
				if (!deleteMode) {
					deleteMemberText.setText(getResources().getString(R.string.delete_cancel));
					deleteMode = true;
					adapter.notifyDataSetChanged();
				} else {
					deleteMemberText.setText(getResources().getString(R.string.delete_groups));
					deleteMode = false;
					adapter.notifyDataSetChanged();
				}
			}
		});

		editNameLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the group master may rename. While delete mode is on, the click just leaves
				// delete mode.
				if (userId != group.getGroupMasterId()) {
					 showToast(R.string.change_group_fail);
				} else {
					if (deleteMode) {
						deleteMode = false;
						adapter.notifyDataSetChanged();
					} else {
						Intent intent = new Intent();
						intent.setClass(GroupDetailActivity.this, EditMarkNameActivity.class);
						intent.putExtra("group", group);
						intent.putExtra("user_id", userId);
						startActivityForResult(intent, editNameRequest);
					}
				}
			}
		});

		membersGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter adds one trailing invite cell after the members. With 3 members,
				// positions 0 to 2 are members and position 3 opens AddGroupMemberActivity.
				if (position >= group.getMemberCount()) { // ADD
					Intent intent = new Intent();
					intent.putExtra("group_id", group.getGrounpId());
					intent.setClass(GroupDetailActivity.this, AddGroupMemberActivity.class);
					startActivity(intent);
				} else { // DETAIL
					ChatFriend member = group.getMember(position);
					if (deleteMode) { // DEL MEM
						// The master can never be removed. The progress dialog shows only when the
						// request actually went out; the 2026 reply hides it.
						if (member.getUserId() != group.getGroupMasterId()) {
							selectedMemberId = member.getUserId();
							int mAppUserId = userId;
							int mFriendUserId = member.getUserId();
							int mGroupId = group.getGrounpId();
							boolean sended = false;
							if (ChatSocketClient.instance != null && AppState.isInForeground()) {
								DelGroupMemberReq req = new DelGroupMemberReq();
								req.appUserId = mAppUserId;
								req.friendUserId = mFriendUserId;
								req.groupId = mGroupId;
								ChatSocketClient.instance.sendPackage(req);
								sended = true;
							}
							if (sended) {
								showProgressDialog(true);
							}
						}

					} else { // to AccountSettings or FriendDetial or StrangerDetail
						Intent intent = new Intent();
						int user_id = UserManager.getInstance().userId;
						FriendListCache fc = FriendListCache.getInstance();
						// Routing: your own cell in your own group opens account settings. In your
						// own group, a member with a cached friend list opens friend detail. In
						// another account's group, that account's own cell opens friend detail.
						// Any other member is searched among friends, and if absent opens stranger
						// detail with the member object.
						if ((user_id == userId && user_id == member.getUserId())) { // to myself
							intent.setClass(GroupDetailActivity.this, AccountSettingsActivity.class);
						} else if (user_id == userId && fc.getFriendList(member.getUserId()) != null) {
							intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
							intent.putExtra("user_id", UserManager.getInstance().userId);
							intent.putExtra("friend_id", member.getUserId());
							intent.putExtra("send_msg", true);
						} else if (user_id != userId && userId == member.getUserId()) {
							intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
							intent.putExtra("user_id", UserManager.getInstance().userId);
							intent.putExtra("friend_id", member.getUserId());
							intent.putExtra("send_msg", true);
						} else { // not me or my friend
							intent.putExtra("user_id", userId);
							intent.putExtra("friend_id", member.getUserId());
							ChatFriend friend = null;
							if (userId == UserManager.getInstance().userId) {
								ChatManager chatManager = ChatManager.getInstance();
								friend = chatManager.getFriendByUserId(member.getUserId());
							} else {
								FriendList friendList = fc.getFriendList(userId);
								friend = friendList.findFriendById(member.getUserId());
							}
							if (friend != null) { // is friend
								intent.putExtra("send_msg", true);
								intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
							} else {
								intent.putExtra("user_id", userId);
								intent.putExtra("friend", member);
								intent.setClass(GroupDetailActivity.this, StrangerDetailActivity.class);
							}
						}
						startActivity(intent);
					}
				}
			}
		});

		quitGroupButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On confirm, a quit request is sent for userId; the 2030 reply decides what
				// happens locally. In delete mode, confirming only leaves delete mode.
				showDialog(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (deleteMode) {
							deleteMode = false;
							adapter.notifyDataSetChanged();
						} else {
							int mUserId = UserManager.getInstance().userId;
							hideDialog();
							int mGroupId = group.getGrounpId();
							boolean sended = false;
							int mQuitUserId = userId;
							if (ChatSocketClient.instance != null && AppState.isInForeground()) {
								QuitGroupReq req = new QuitGroupReq();
								req.appUserId = mUserId;
								req.groupId = mGroupId;
								req.quitUserId = mQuitUserId;
								ChatSocketClient.instance.sendPackage(req);
								sended = true;
							}
							if (sended) {
								showProgressDialog(true);
							}
						}
					}

				}, getResources().getString(R.string.delete_tip));
			}
		});

		delHistoryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the stored history and also the open chat screen, if there is one, so it
				// shows no stale messages.
				if (deleteMode) {
					deleteMode = false;
					adapter.notifyDataSetChanged();
				} else {
					showDialog(new OnClickListener() {
						@Override
						public void onClick(View v) {
							ChatManager.getInstance().clearChatHistory(group);
							if (ChatActivity.instance != null) {
								ChatActivity.instance.clearMessages();
							}
							hideDialog();
							showToast(R.string.clean_success);
						}
					}, getResources().getString(R.string.delete_ok) + group.getShowName()+getResources().getString(R.string.record));
				}
			}
		});
		
		// Each change is persisted through ChatManager and copied into the in-memory group, so the
		// next screen opening reads the same value.
		showNicknameToggle.setOnToggleChanged(new OnToggleChanged() {
			
			@Override
			public void onToggle(boolean on) {
				if (on) {
					ChatManager.getInstance().updateShowNicknameType(group.getGrounpId(),1);
					group.setShowNicnameType(1);
				} else {
					group.setShowNicnameType(0);
					ChatManager.getInstance().updateShowNicknameType(group.getGrounpId(),0);
				}
			}
		});
		// Registered after the views and adapter exist, because replies touch them; onDestroy
		// removes the listener.
		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageListenerRegistry.getInstance().removeListener(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// loadGroup still prefers intent extras, so the saved bundle is only used when the intent
		// carries none.
		loadGroup(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saving "group_id" makes a later loadGroup take the FriendListCache path rather than
		// currentGroup.
		savedInstanceState.putInt("group_id", group.getGrounpId());
		savedInstanceState.putInt("user_id", userId);
	}

	@Override
	public void onStart() {
		// Runs on every return from child screens, so a rename or added member shows up without an
		// extra request.
		groupNameText.setText(group.getShowName());
		adapter.notifyDataSetChanged();
		super.onStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch release reaching the activity itself, outside the rows and cells, cancels delete
		// mode.
		if (deleteMode && event.getAction() == MotionEvent.ACTION_UP) {
			deleteMode = false;
			adapter.notifyDataSetChanged();
		}
		return super.onTouchEvent(event);
	}

	// Removes the group locally and closes this screen and the chat screen.
	private void quitGroup(boolean sendNotify) {
		ChatManager chatManager = ChatManager.getInstance();
		if (userId == UserManager.getInstance().userId) {
			if (sendNotify) {
				int groupId = group.getGrounpId();
				// The loop stops right after removing, because continuing a for-each over a list
				// just modified would fail.
				for (ChatFriend chatgroup : chatManager.groups) {
					if (chatgroup.getGrounpId() == groupId) {
						chatManager.allFriends.remove(chatgroup);
						chatManager.clearLastMsg(chatgroup);
						chatManager.groups.remove(chatgroup);
						break;
					}
				}
				ChatDbManager dbManager = chatManager.dbManager;
				if (dbManager.store != null) {
					dbManager.store.deleteGroup(groupId);
				}
			} else {
				chatManager.removeGroup(group.getGrounpId());
			}
			chatManager.currentGroup.clear();
		} else {
			FriendListCache cache = FriendListCache.getInstance();
			FriendList friendList = cache.getFriendList(userId);
			friendList.removeGroup(group);
			int userId = this.userId;
			int groupId = group.getGrounpId();
			chatManager.dbManager.removeGroupMember(userId, groupId);
		}
		finish();
		if (ChatActivity.instance != null) {
			ChatActivity.instance.finish();
		}
	}

	@Override
	public void onPackageReceived(BasePackage pack) {
		// Stays -1 for replies that carry no result, such as 2045, so the 4001/4006 check below is
		// skipped for them.
		int result = -1;
		switch (pack.mTradeCode) {
		// Group members reply. Result 1 refreshes the grid only if it is for this group. Result 0
		// with an empty group asks again through getPhoneGroupMembers with version 0.
		case 2039: {
			GetGroupMembersRecv recv = (GetGroupMembersRecv) pack;
			result = recv.result;
			if (recv.result == 1) {
				if (recv.groupid == group.getGrounpId()) {
					adapter.notifyDataSetChanged();
				}
			} else if (0 == recv.result && 0 == group.getMemberCount()) {
				int mAppUserId = userId;
				int mGroupId = recv.groupid;
				int mVersion = 0;
				WatchChatRequests.getPhoneGroupMembers(mAppUserId, mGroupId, mVersion);
			}
			break;
		}
		// Reply to the member request sent from onCreate; only result 1 refreshes the grid.
		case 2037: {
			GetWatchGroupMembersRecv recv = (GetWatchGroupMembersRecv) pack;
			result = recv.result;
			if (recv.result == 1) {
				adapter.notifyDataSetChanged();
			}
			break;
		}

		// Group notification; the grid redraws only when the notice names this group.
		case 2045: {
			GroupNotifyRecv recv = (GroupNotifyRecv) pack;
			if (group.getGrounpId() == recv.groupid) {
				adapter.notifyDataSetChanged();
			}
			break;
		}
		// Member added: on result 0, a user not already in the group is added from ChatManager's
		// friends. Duplicates, and users missing from the friend list, are ignored.
		case 2024: {
			AddMemberInGroupRecv recv = (AddMemberInGroupRecv) pack;
			result = recv.result;
			if (recv.result == 0) {
				ChatFriend friend = group.getMemberByUserId(recv.friend_id);
				if (friend == null) {
					ChatManager chatManager = ChatManager.getInstance();
					friend = chatManager.getFriendByUserId(recv.friend_id);
					if (friend != null) {
						group.addMember(friend);
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Delete reply: on result 0, selectedMemberId is removed from both ChatManager and the
		// group. If no members remain, the group itself is removed and this screen and the chat
		// screen close.
		case 2026: {
			DelMemberFromGroupRecv recv = (DelMemberFromGroupRecv) pack;
			result = recv.result;
			hideProgressDialog();
			if (recv.result == 0) {
				ChatManager chatManager = ChatManager.getInstance();
				chatManager.removeGroupMember(group.getGrounpId(), selectedMemberId);
				group.removeMember(selectedMemberId);
				adapter.notifyDataSetChanged();
				if (group.getMemberCount() == 0) {
					chatManager.removeGroup(group.getGrounpId());
					finish();
					if (ChatActivity.instance != null) {
						ChatActivity.instance.finish();
					}
				}
			} else {
				showToast(R.string.delete_fail);
			}
			break;
		}

		// Quit reply: 0 calls quitGroup(true), 4006 calls quitGroup(false), and anything else only
		// shows a failure toast.
		case 2030: {
			QuitGroupRecv recv = (QuitGroupRecv) pack;
			result = recv.result;
			hideProgressDialog();
			if (recv.result == 0) {
				quitGroup(true);
			} else if (recv.result == 4006) {
				quitGroup(false);
			} else {
				showToast(R.string.exitGroup_fail);
			}
			break;
		}
		default:
			break;
		}
		// For another account's group, a result of 4006 or 4001 from any reply above removes the
		// group from that account's cached list and closes the screen.
		int user_id = UserManager.getInstance().userId;
		if (userId != user_id) {
			switch (result) {
			case 4006:
			case 4001: {
				FriendListCache cache = FriendListCache.getInstance();
				FriendList friendList = cache.getFriendList(userId);
				ChatGroup g = friendList.findGroupById(group.getGrounpId());
				if (g != null) {
					friendList.removeGroup(g);
				}
				finish();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Adapter count is members plus one; the last position has no item (getItem returns null) and
	 * renders the invite cell.
	 */
	final public class MemberAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return group.getMemberCount() + 1;
		}

		@Override
		public Object getItem(int i) {
			return i < group.getMemberCount() ? group.getMember(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {
			// A null item marks the trailing invite cell.
			ChatFriend friend = (ChatFriend) getItem(i);
			if (null == view) {
				view = LayoutInflater.from(
						getApplicationContext()).inflate(
								R.layout.group_member, null);
			}
			CircleImageView iconView = (CircleImageView) view
					.findViewById(R.id.iv_pic);
			TextView nameView = (TextView) view
					.findViewById(R.id.tv_mark_name);
			if (null == friend) { // add
				// In delete mode the invite cell is set to GONE but still occupies its grid
				// position.
				if (deleteMode) {
					view.setVisibility(View.GONE);
				} else {
					view.setVisibility(View.VISIBLE);
					nameView.setText(getResources().getString(R.string.invite));
					// Cancels any image load still pending on a recycled view, so it cannot
					// overwrite the add icon.
					ImageLoader.getInstance().cancelDisplayTask(iconView);
					nameView.setTextColor(getResources()
							.getColor(R.color.titlebg));
					Bitmap iconBitmap = BitmapFactory.decodeResource(
							GroupDetailActivity.this.getResources(),
							R.drawable.add_forbidden);
					view.findViewById(R.id.bt_del).setVisibility(View.GONE);
					iconView.setImageBitmap(iconBitmap);
				}
				
			} else { // friend
				view.setVisibility(View.VISIBLE);
				String showName = friend.getShowName();
				nameView.setTextColor(getResources()
						.getColor(R.color.black));
				view.findViewById(R.id.bt_del).setVisibility(View.GONE);
				// Your own cell in your own group uses the logged-in profile. The owning account's
				// cell in another group uses ChatManager's friend record. All other members use
				// their own data.
				if (friend.getUserId() == UserManager.getInstance().userId && userId == UserManager.getInstance().userId) {
					ImageLoader.getInstance().displayImage(UserManager.getInstance().headUrl,
							iconView, HeadImageOptions.getDefaultOptions());
					nameView.setText(UserManager.getInstance().nickname);
				}else if(friend.getUserId() == userId){
					ChatFriend myFriend = ChatManager.getInstance().getFriendByUserId(userId);
					ImageLoader.getInstance().displayImage(myFriend.getIconUrl(),
							iconView, HeadImageOptions.getDefaultOptions());
					nameView.setText(myFriend.getShowName());
				}else{
				ImageLoader.getInstance().displayImage(friend.getIconUrl(),
						iconView, HeadImageOptions.getDefaultOptions());
				nameView.setText(showName);
				}
				// In delete mode every member except the master gets a delete badge.
				if (deleteMode) {
					if (friend.getUserId() != group.getGroupMasterId()) {
						view.findViewById(R.id.bt_del).setVisibility(
								View.VISIBLE);
					} else {
						view.findViewById(R.id.bt_del).setVisibility(
								View.GONE);
					}
				} else {
					view.findViewById(R.id.bt_del).setVisibility(View.GONE);
				}
			}
			return view;
		}
	}
}
