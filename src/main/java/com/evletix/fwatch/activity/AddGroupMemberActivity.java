/*
 * Provides the screen where the user picks friends either to start a new group chat or to add
 * members to the group held in ChatManager.currentGroup, depending on whether the launching intent
 * carries a non-negative group_id. onCreate builds two friend lists, fills the shared checkStates
 * map and wires the friend tree, the search results list and the horizontal bar of picked icons.
 * All three views read checkStates and selectedFriends, so each click updates both and refreshes
 * every adapter. Confirming a new group sends a create request whose 2022 reply leads to
 * addMembersToGroup, while an existing group goes straight there. Replies arrive through
 * onPackageReceived, and the screen opens ChatActivity once the number of 2024 replies equals the
 * number of picked friends.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.adapter.ExpandableFriendAdapter;
import com.evletix.fwatch.adapter.FriendSelectAdapter;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.ChatSocketClient;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatGroup;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.talk.PinYinComparator;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.FriendsTreeView;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.HorizontalListView;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Registers itself as a PackageListener at the end of onCreate and unregisters in onDestroy, so
 * socket replies reach onPackageReceived only while the screen exists.
 */
public class AddGroupMemberActivity extends BaseActivity implements
		PackageListener {

	ListView searchResultList = null;
	View scrollBarView = null;
	private HorizontalListView iconView = null;
	FriendsTreeView friendsTree = null;
	TextView confirmButton = null;
	EditText searchEdit = null;
	TextView cancelButton = null;
	private View headerView = null;
	private LayoutInflater inflater = null;

	// userId -> 选择状态：0 已选，1 未选，2 已是群成员
	HashMap<Integer, Integer> checkStates = null;
	List<ChatFriend> searchResults = null;
	FriendSelectAdapter searchAdapter = null;
	ExpandableFriendAdapter treeAdapter = null;
	SelectedMemberAdapter selectedAdapter = null;

	/**
	 * Whose friends are shown; it defaults to the logged-in user's id when the intent has no
	 * watch_userid, and it is the appUserId sent in every create and add request.
	 */
	int watchUserId;

	List<ChatFriend> allFriends = null;// 所有好友列表
	List<ChatFriend> selectedFriends = null;// 已选择好友列表
	/**
	 * Second tree section; kept separate from allFriends but searched and given check states in
	 * the same way.
	 */
	List<ChatFriend> phoneFriends = null;
	/**
	 * Scratch result of collectCommonFriends, rebuilt on each call and read by the removeAll that
	 * follows it.
	 */
	private List<ChatFriend> commonFriends = null;
	PinYinComparator pinYinComparator = null;
	View dialogView = null;
	PopupWindow popupWindow = null;
	EditText groupNameEdit = null;
	private int responseCount = 0;// 已收到的添加好友回应的数目

	private ChatGroup group;// 新建或更新的群对象

	/**
	 * 更新名字的拼音
	 */
	private void updatePinYin() {
		// Search matching reads getPinYin, so this must run before the first keystroke; it is the
		// second-to-last step of onCreate. When watchUserId is the logged-in user, these are
		// ChatManager's own list objects and their pinyin is set in place.
		Iterator<ChatFriend> iterator = allFriends.iterator();
		while (iterator.hasNext()) {
			ChatFriend friend = iterator.next();
			String showName = friend.getShowName();
			String pinyin = PinyinUtils.toPinyin(showName);
			friend.setPinYin(pinyin);
		}

		iterator = phoneFriends.iterator();
		while (iterator.hasNext()) {
			ChatFriend friend = iterator.next();
			String showName = friend.getShowName();
			String pinyin = PinyinUtils.toPinyin(showName);
			friend.setPinYin(pinyin);
		}
	}

	/**
	 * Exactly one of the two ids is meaningful: a single-friend chat passes the friend's id with
	 * group -1, and a group chat passes -1 with the group id. finish() removes this screen so Back
	 * from the chat skips it.
	 */
	private void startChat(int chatters, int groupid) {
		Intent intent = new Intent();
		intent.putExtra("user_id", chatters);
		intent.putExtra("group_id", groupid);
		intent.setClass(AddGroupMemberActivity.this, ChatActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 找出两个列表中userId相同的好友，保存friendsB中的对象
	 * 
	 * @param friendsA
	 * @param friendsB
	 */
	private void collectCommonFriends(List<ChatFriend> friendsA,
			List<ChatFriend> friendsB) {
		// Compares every pair by userId, O(size A times size B). Example: A ids [1,2], B ids [2,3]
		// gives a result holding B's friend 2. A userId repeated in B is added once for each
		// match.
		commonFriends = new ArrayList<ChatFriend>();
		for (int i = 0; i < friendsA.size(); i++) {
			for (int j = 0; j < friendsB.size(); j++) {
				if (friendsA.get(i).getUserId() == friendsB.get(j).getUserId()) {
					commonFriends.add(friendsB.get(j));
				}
			}
		}
	}

	/**
	 * Every friend in either list gets an entry, which the click handlers rely on when they look
	 * up a state by userId.
	 */
	private void initCheckStates() {
		Bundle bundle = getIntent().getExtras();
		int groupId = bundle.getInt("group_id", -1);
		// With no group_id (a new group) nobody can already be a member, so every friend starts as
		// 1.
		if (groupId < 0) {
			for (ChatFriend f : allFriends) {
				checkStates.put(f.getUserId(), 1);
			}
			for (ChatFriend f : phoneFriends) {
				checkStates.put(f.getUserId(), 1);
			}
		} else {
			// With a group_id but no current group, the method returns and leaves the map empty,
			// so no row has a state.
			if (group == null) {
				return;
			}
			for (ChatFriend f : allFriends) {
				if (group.hasMember(f.getUserId())) {
					checkStates.put(f.getUserId(), 2);
				} else {
					checkStates.put(f.getUserId(), 1);
				}
			}
			for (ChatFriend f : phoneFriends) {
				if (group.hasMember(f.getUserId())) {
					checkStates.put(f.getUserId(), 2);
				} else {
					checkStates.put(f.getUserId(), 1);
				}
			}
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_create_group_chat;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The intent extras bundle is read here and again in the confirm handler, so the screen
		// expects it to be present.
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		TitleBar titleBar = setTitleBar(R.string.tv_new_friend);
		confirmButton = (TextView) titleBar.addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		// The confirm button stays hidden until at least one friend is picked; the click handlers
		// show it again with the running count.
		confirmButton.setVisibility(View.INVISIBLE);
		confirmButton.setText(R.string.confirm);
		Bundle bundle = getIntent().getExtras();
		int groupId = bundle.getInt("group_id", -1);
		if (groupId < 0) {
			titleBar.setTitle(R.string.title_start_group);
		} else {
			// Only the add-member path sets group here; for a new group it stays null until the
			// 2022 reply builds one.
			group = ChatManager.getInstance().currentGroup;
			titleBar.setTitle(R.string.title_add_member);
		}
		// 初始化contactView及其他搜索数据
		inflater = LayoutInflater.from(getApplicationContext());

		searchResultList = (ListView) findViewById(R.id.search_result);
		friendsTree = (FriendsTreeView) findViewById(R.id.friends_detail);
		friendsTree.setGroupIndicator(null);
		searchEdit = (EditText) findViewById(R.id.tv_search);
		// 先屏蔽焦点，点击搜索框后再开启
		searchEdit.setFocusable(false);
		scrollBarView = findViewById(R.id.icon_scroll_bar);
		iconView = (HorizontalListView) findViewById(R.id.icon_view);
		headerView = inflater.inflate(R.layout.friend_text, null);
		// The header is added with isSelectable false, so tapping it does not fire the child click
		// handler.
		friendsTree.addHeaderView(headerView, null, false);
		cancelButton = (TextView) findViewById(R.id.tv_cancel);
		// Only recolours the cancel label and installs its touch handler; the filtering itself is
		// done by the second watcher added near the end of onCreate.
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				final Resources resources = getResources();
				if (!TextUtils.isEmpty(searchEdit.getText())) {

					cancelButton.setTextColor(resources
							.getColor(R.color.background_blue));
					// Each non-empty change installs a fresh handler that keeps working after the
					// text is cleared. Returning true consumes every event, so the view gets no
					// ordinary click.
					cancelButton.setOnTouchListener(new View.OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							int color;
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								color = resources.getColor(R.color.press_bg_blue);
								cancelButton.setTextColor(color);
								break;
							case MotionEvent.ACTION_UP:

								// Clearing the text fires the filtering watcher with empty input,
								// which hides the search list and shows the tree again.
								searchEdit.getText().clear();
								break;
							default:
								break;
							}
							return true;
						}
					});
				} else {

					cancelButton.setTextColor(resources
							.getColor(R.color.textcolor2));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The same map instance goes to both adapters, so a state written by any click handler
		// shows up in both after notifyDataSetChanged.
		checkStates = new HashMap<Integer, Integer>();
		searchResults = new ArrayList<ChatFriend>();
		searchAdapter = new FriendSelectAdapter(searchResults,
				AddGroupMemberActivity.this, checkStates);
		searchResultList.setAdapter(searchAdapter);

		// 初始化ChatFriends列表
		String watchFriendTitle = getResources().getString(R.string.watch_friend);
		String phoneFriendTitle = getResources().getString(R.string.phone_friend);
		// Falls back to the logged-in user's id, which selects the else branch below.
		watchUserId = bundle.getInt("watch_userid", UserManager
				.getInstance().userId);

		// When looking at another device's friends, each section merges the cached list for that
		// device with ChatManager's list, then drops the entries found through
		// collectCommonFriends.
		if (watchUserId != UserManager.getInstance().userId) {
			// 先处理好友
			allFriends = new ArrayList<ChatFriend>();
			List<ChatFriend> friendsA = FriendListCache.getInstance()
					.getOtherDeviceFriends(watchUserId);
			List<ChatFriend> friendsB = ChatManager.getInstance()
					.otherFriends;

			allFriends.addAll(friendsA);
			allFriends.addAll(friendsB);

			// Example: a device list with ids [5,7] and a ChatManager list with ids [7,9] collect
			// ChatManager's friend 7 as common.
			collectCommonFriends(friendsA, friendsB);

			// removeAll matches with ChatFriend.equals, so which entries remain for a shared
			// userId depends on that method.
			allFriends.removeAll(commonFriends);

			// 再处理手机好友
			phoneFriends = new ArrayList<ChatFriend>();
			friendsA = FriendListCache.getInstance().getDeviceFriends(watchUserId);
			friendsB = ChatManager.getInstance().mobileFriends;

			phoneFriends.addAll(friendsA);
			phoneFriends.addAll(friendsB);

			collectCommonFriends(friendsA, friendsB);

			phoneFriends.removeAll(commonFriends);

		} else {
			// These are references to ChatManager's lists, not copies; later writes such as
			// setPinYin reach the shared objects.
			allFriends = ChatManager.getInstance().otherFriends;
			phoneFriends = ChatManager.getInstance().mobileFriends;
		}
		// Must come after both lists are final and before the adapters are built, since the
		// adapters read the map on first draw.
		initCheckStates();

		friendsTree.addGroup(watchFriendTitle, allFriends);
		friendsTree.addGroup(phoneFriendTitle, phoneFriends);
		// The adapter gets the tree's own map and parent titles, which the child click handler
		// also indexes by groupPosition.
		treeAdapter = new ExpandableFriendAdapter(friendsTree.getMap(),
				AddGroupMemberActivity.this, friendsTree.getParentStrings(),
				checkStates);
		friendsTree.setAdapter(treeAdapter);
		// Every section starts expanded so all friends are visible without tapping headers.
		for (int i = 0; i < treeAdapter.getGroupCount(); i++) {
			friendsTree.expandGroup(i);
		}

		// Must exist before any click can arrive, because all three handlers and
		// SelectedMemberAdapter read and change it.
		selectedFriends = new ArrayList<ChatFriend>();
		selectedAdapter = new SelectedMemberAdapter();
		iconView.setAdapter(selectedAdapter);
		pinYinComparator = new PinYinComparator();

		/**
		 * 头像选择点击事件
		 */
		iconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position matches selectedFriends because SelectedMemberAdapter shows that list
				// in order.
				ChatFriend removeItem = selectedFriends.get(position);

				int removeId = removeItem.getUserId();
				if (checkStates != null && (checkStates.get(removeId)) != null) {
					Integer toggleStatus = checkStates.get(removeId);
					// State 2 (already a member) is never changed; otherwise the picked state 0
					// flips back to 1 and both list adapters are refreshed so the row's checkbox
					// updates.
					if (toggleStatus != 2) {
						if (toggleStatus == 1) {
							toggleStatus = 0;
						} else if (toggleStatus == 0) {
							toggleStatus = 1;
						}
						for (Map.Entry<Integer, Integer> entry : checkStates
								.entrySet()) {
							if (entry.getKey() == removeId) {
								entry.setValue(toggleStatus);
								break;
							}
						}
						searchAdapter.notifyDataSetChanged();
						treeAdapter.notifyDataSetChanged();
					}
				}
				// Removal comes after the state change because the friend's id was read from this
				// entry first. Example: with 3 picked, removing one shows the confirm text
				// followed by "(2)".
				selectedFriends.remove(position);
				if (selectedFriends.size() == 0) {
					scrollBarView.setVisibility(View.GONE);
					confirmButton.setVisibility(View.INVISIBLE);
					confirmButton.setText(R.string.confirm);
				} else {
					scrollBarView.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.VISIBLE);
					confirmButton.setText(getResources().getString(R.string.confirm)
							+ "(" + selectedFriends.size() + ")");
				}
				selectedAdapter.notifyDataSetChanged();
			}
		});

		/**
		 * 搜索界面点击事件
		 */
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatFriend selected = searchResults.get(position);
				int userid = selected.getUserId();
				// Unboxes the state directly, so this handler assumes every search result has an
				// entry in checkStates.
				int type = checkStates.get(userid);
				ImageView checkBox = (ImageView) view.findViewById(R.id.checkBox);
				// State 0 means already picked: the friend is dropped from selectedFriends by
				// matching userId and the bar and confirm label are updated. State 1 adds the
				// friend. The state itself is flipped further down.
				if (type == 0) {
					checkBox.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.icon_box_checked));
					Iterator<ChatFriend> iterator = selectedFriends.iterator();
					ChatFriend item = null;
					while (iterator.hasNext()) {
						item = iterator.next();
						if (item.getUserId() == userid) {
							selectedFriends.remove(item);
							if (selectedFriends.size() == 0) {
								scrollBarView.setVisibility(View.GONE);
								confirmButton.setVisibility(View.INVISIBLE);
								confirmButton.setText(R.string.confirm);
							} else {
								scrollBarView.setVisibility(View.VISIBLE);
								confirmButton.setVisibility(View.VISIBLE);
								confirmButton.setText(getResources().getString(
										R.string.confirm)
										+ "(" + selectedFriends.size() + ")");
							}
							selectedAdapter.notifyDataSetChanged();
							break;
						}
					}
				} else if (type != 1) {
					// State 2 leaves both the selection and the map unchanged.
					return;
				} else {
					checkBox.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.icon_box_empty));
					selectedFriends.add(selected);
					confirmButton.setText(getResources().getText(R.string.confirm)
							+ "(" + selectedFriends.size() + ")");
					scrollBarView.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.VISIBLE);
					selectedAdapter.notifyDataSetChanged();
				}
				// Flips 1 to 0 or 0 to 1 for the clicked friend so the map agrees with the
				// selectedFriends change made above, then redraws both lists.
				if (checkStates != null && (checkStates.get(userid)) != null) {
					Integer toggleStatus = checkStates.get(userid);
					if (toggleStatus == 2) {
						return;
					}
					if (toggleStatus == 1) {
						toggleStatus = 0;
					} else if (toggleStatus == 0) {
						toggleStatus = 1;
					}

					for (Map.Entry<Integer, Integer> entry : checkStates
							.entrySet()) {
						if (entry.getKey() == userid) {
							entry.setValue(toggleStatus);
							break;
						}
					}
					searchAdapter.notifyDataSetChanged();
					treeAdapter.notifyDataSetChanged();
				}
			}
		});

		/**
		 * 联系人选择点击事件
		 */
		friendsTree.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View view,
					int groupPosition, int childPosition, long id) {
				ChatFriend listItem;
				// Looks the child up through the tree's own map keyed by parentStrings, with
				// bounds checks on both positions.
				if (groupPosition >= friendsTree.map.size()) {
					listItem = null;
				} else {
					List<ChatFriend> children = friendsTree.map
							.get(friendsTree.parentStrings.get(groupPosition));
					if (childPosition >= children.size()) {
						listItem = null;
					} else {
						listItem = children.get(childPosition);
					}
				}
				ImageView checkBox = (ImageView) view.findViewById(R.id.checkBox);
				int userid = listItem.getUserId();
				Integer type = checkStates.get(userid);
				// A friend with no entry, possible when initCheckStates returned early, is
				// ignored.
				if (type != null) {

					if (type == 0) {
						checkBox.setImageBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.icon_box_checked));
						// 从已选列表中移除当前item
						Iterator<ChatFriend> iterator = selectedFriends
								.iterator();
						ChatFriend item = null;
						while (iterator.hasNext()) {
							item = iterator.next();
							if (item.getUserId() == userid) {
								selectedFriends.remove(item);
								if (selectedFriends.size() == 0) {
									scrollBarView.setVisibility(View.GONE);
									confirmButton
											.setVisibility(View.INVISIBLE);
									confirmButton.setText(R.string.confirm);
								} else {
									scrollBarView.setVisibility(View.VISIBLE);
									confirmButton.setVisibility(View.VISIBLE);
									confirmButton.setText(getResources()
											.getString(R.string.confirm)
											+ "("
											+ selectedFriends.size()
											+ ")");
								}
								selectedAdapter.notifyDataSetChanged();
								break;
							}
						}
					} else if (type != 1) {
						// Returning false in every branch leaves the ExpandableListView to run its
						// default child-click handling.
						return false;
					} else {
						checkBox.setImageBitmap(BitmapFactory.decodeResource(
								getResources(), R.drawable.icon_box_empty));
						selectedFriends.add(listItem);
						confirmButton.setText(getResources().getText(
								R.string.confirm)
								+ "("
								+ selectedFriends.size()
								+ ")");
						scrollBarView.setVisibility(View.VISIBLE);
						confirmButton.setVisibility(View.VISIBLE);
						selectedAdapter.notifyDataSetChanged();

					}
					// Same flip as in the search handler, so picking from the tree or from search
					// keeps one shared state per userId.
					if (checkStates != null
							&& (checkStates.get(userid)) != null) {
						Integer toggleStatus = checkStates.get(userid);
						if (toggleStatus == 2) {
							return false;
						}
						if (toggleStatus == 1) {
							toggleStatus = 0;
						} else if (toggleStatus == 0) {
							toggleStatus = 1;
						}

						for (Map.Entry<Integer, Integer> entry : checkStates
								.entrySet()) {
							if (entry.getKey() == userid) {
								entry.setValue(toggleStatus);
								break;
							}
						}
						searchAdapter.notifyDataSetChanged();
						treeAdapter.notifyDataSetChanged();
					}

				}

				return false;
			}
		});

		/**
		 * 确定按钮点击事件
		 */
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is sent without at least one pick; a toast asks for a selection.
				if (selectedFriends == null || selectedFriends.size() == 0) {
					showToast(R.string.please_select_group_number);
				} else {
					Bundle bundle = getIntent().getExtras();
					int groupId = bundle.getInt("group_id",
							-1);
					// For a new group, two or more picks open a popup asking for a group name. One
					// pick while viewing the user's own friends opens a plain one-to-one chat
					// instead. One pick for another device does nothing.
					if (groupId < 0) {
						if (selectedFriends.size() > 1) {
							try {
							dialogView = getLayoutInflater().inflate(
									R.layout.dialog_add_contact, null);
							groupNameEdit = (EditText) dialogView
									.findViewById(R.id.valitate);
							// Wraps the name field in the same two watchers the search field uses,
							// with the limit taken from the group_name_limit resource.
							groupNameEdit.addTextChangedListener(new LengthLimitWatcher(groupNameEdit, new InputFilterWatcher(groupNameEdit, null, 255), getResources().getInteger(R.integer.group_name_limit)));
							TextView tvTips = (TextView) dialogView
									.findViewById(R.id.tv_tips);
							tvTips.setText(R.string.group_name);
							// Full-screen and focusable so the name field can take keyboard input;
							// outside touches do not dismiss it.
							popupWindow = new PopupWindow(dialogView,
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT, true);
							popupWindow.setOutsideTouchable(false);
							dialogView.setFocusableInTouchMode(true);
							dialogView.findViewById(R.id.btn_cancel)
									.setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													popupWindow.dismiss();
												}
											});
							dialogView.findViewById(R.id.btn_confirm)
									.setOnClickListener(
											new View.OnClickListener() {

												@Override
												public void onClick(View v) {
                                                    String groupName = groupNameEdit.getText().toString();
                                                    // An empty name only shows a toast and keeps the
                                                    // popup open for another try.
                                                    if(CommonUtils2.isNullOrEmpty(groupName)){
                                                        showToast(R.string.input_group_name);

                                                    }else {
														int watchId = watchUserId;
                                                        boolean sendRet = false;
                                                        ChatSocketClient socketClient = ChatSocketClient.instance;
                                                        // The request is sent only with a live socket while
                                                        // the app is in the foreground; otherwise sendRet
                                                        // stays false and an operation-failed toast appears.
                                                        if(socketClient != null && AppState.isInForeground()) {
                                                            WatchChatNetBaseStruct.CreateGroupReq req = new WatchChatNetBaseStruct.CreateGroupReq();
															req.appUserId = watchId;
                                                            // Names up to 32 characters are sent. Example: a
                                                            // 40-character name skips sending and shows the
                                                            // operation-failed toast.
                                                            if (TextUtils.isEmpty(groupName) || groupName.length() <= 32) {
                                                                if(!TextUtils.isEmpty(groupName)){
                                                                    req.groupName = groupName;
                                                                }
                                                                socketClient.sendPackage(req);
                                                                sendRet = true;
                                                            }
                                                        }
                                                        // The progress dialog stays up until
                                                        // onPackageReceived hides it, either on a failed
                                                        // 2022 reply or after the last 2024 reply.
                                                        if (sendRet) {
                                                            showProgressDialog(true);
                                                        } else {
                                                            showToast(R.string.operation_fail);
                                                        }
                                                    }
                                                }

                                            });

                            // The isShowing check prevents showing the same popup twice; a failure
                            // anywhere while building it is caught by the surrounding try.
                            if (popupWindow != null && !popupWindow.isShowing()) {
                                popupWindow.showAtLocation(AddGroupMemberActivity.this.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                                popupWindow.setFocusable(true);
                            }
							} catch (Exception e) {
								// 弹窗创建失败时忽略
							}
                        } else if (watchUserId == UserManager.getInstance().userId) {
                            // 直接开始聊天
                            startChat(selectedFriends.get(0).getUserId(), -1);
                        }
                    } else {
                        // Existing group: requests go out at once and the progress dialog waits
                        // for the 2024 replies.
                        if (selectedFriends.size() > 0) {
                            showProgressDialog();
                            addMembersToGroup();
                        }
                    }
                }
            }
        });

        // The search bar placeholder hides itself and turns on the focus that was disabled in
        // onCreate, so the keyboard opens only after this tap.
        findViewById(R.id.ll_constact_serach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
                searchEdit.setFocusable(true);
                searchEdit.setFocusableInTouchMode(true);
                searchEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard so it appears now that the edit field has focus.
                imm.toggleSoftInput(0,
                        InputMethodManager.HIDE_NOT_ALWAYS);

            }
        });
        // The filtering watcher sits inside the two limiting watchers and runs on every text
        // change; while text is present it replaces the tree with the search list.
        searchEdit.addTextChangedListener(new LengthLimitWatcher(searchEdit, new InputFilterWatcher(searchEdit, new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						// Empty text brings the tree back and refreshes it, since check states may
						// have changed while searching.
						if (TextUtils.isEmpty(s)) {// 没有内容，显示默认的联系人列表，
							searchResultList.setVisibility(View.GONE);
							friendsTree.setVisibility(View.VISIBLE);
							treeAdapter.notifyDataSetChanged();
						} else {
							searchResultList.setVisibility(View.VISIBLE);
							friendsTree.setVisibility(View.GONE);
							// Results are rebuilt from scratch on each change; a friend is added
							// once per list, either through a pinyin match or, failing that, a
							// show-name match.
							searchResults.clear();
							Iterator<ChatFriend> iterator = allFriends
									.iterator();
							while (iterator.hasNext()) {
								ChatFriend friend = iterator.next();
								String pinyin = friend.getPinYin();
								// Pattern.quote makes the typed text literal, so characters like
								// "." or "*" match themselves.
								Pattern pattern = Pattern.compile(Pattern.quote(s.toString()),
										Pattern.CASE_INSENSITIVE);
								// lookingAt matches only at the start, ignoring case. Example:
								// typing "ab" matches a friend whose pinyin or show name starts
								// with "Ab", but not one that merely contains "ab" later on.
								if (pattern.matcher(pinyin).lookingAt()) {
									searchResults.add(friend);
								} else {
									if (pattern.matcher(friend.getShowName())
											.lookingAt()) {
										searchResults.add(friend);
									}
								}
							}
							// Same prefix test over the second section, so a userId present in
							// both lists can appear twice in the results.
							iterator = phoneFriends.iterator();
							while (iterator.hasNext()) {
								ChatFriend friend = iterator.next();
								String pinyin = friend.getPinYin();
								Pattern pattern = Pattern.compile(Pattern.quote(s.toString()),
										Pattern.CASE_INSENSITIVE);
								if (pattern.matcher(pinyin).lookingAt()) {
									searchResults.add(friend);
								} else {
									if (pattern.matcher(friend.getShowName())
											.lookingAt()) {
										searchResults.add(friend);
									}
								}
							}

						}
						// Sorting runs after every change, including the empty case where the list
						// is hidden.
						Collections.sort(searchResults, pinYinComparator);
						searchAdapter.notifyDataSetChanged();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				}, 255), 32));
		// Runs after the watchers are attached but before any typing is possible, so every search
		// sees the pinyin.
		updatePinYin();
		// From here on socket replies reach onPackageReceived.
		PackageListenerRegistry.getInstance().addListener(this);
	}

	/**
	 * Sends one add request per selected friend and needs group to be non-null. Requests are
	 * skipped without notice when the socket is missing or the app is in the background. The
	 * screen stays until the 2024 replies have arrived: their handler stores the members and
	 * opens the group chat.
	 */
	final void addMembersToGroup()
	{
		// Sends one request per entry in selectedFriends. Each matching reply is counted in
		// onPackageReceived against that same list size.
		Iterator<ChatFriend> selectIterator = selectedFriends.iterator();
		while (selectIterator.hasNext()) {
			ChatFriend selectedFriend = selectIterator.next();
			int watchId = watchUserId;
			int _friendId = selectedFriend.getUserId();
			int _groupId = group.getGrounpId();
			ChatSocketClient socketClient = ChatSocketClient.instance;
			// Read again for each friend, so the check is repeated on every request.
			if(socketClient != null && AppState.isInForeground()) {
				WatchChatNetBaseStruct.AddFriendToGroupReq req = new WatchChatNetBaseStruct.AddFriendToGroupReq();
				req.appUserId = watchId;
				req.friendUserId = _friendId;
				req.groupId = _groupId;
				socketClient.sendPackage(req);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses the popup before the activity's window goes away, so the popup is not left
		// attached to a destroyed window.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		super.onDestroy();
		// Unregistering stops replies that arrive after destruction from reaching this screen.
		PackageListenerRegistry.getInstance().removeListener(this);
	}

	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg) {
		// Only the create-group and add-member replies are handled; other trade codes are ignored.
		switch (pkg.mTradeCode) {
		case 2022:// 创建群的回应
			WatchChatNetBaseStruct.CreateGroupRecv resp = (WatchChatNetBaseStruct.CreateGroupRecv) pkg;
			if (resp.result == 0) {
				ChatManager chatManager = ChatManager.getInstance();
				ChatGroup newGroup = new ChatGroup();
				newGroup.setGrounpId(resp.groupid);
				newGroup.setVersion(resp.version);
				// The group's mark name comes from the popup's text field, which exists only
				// because this reply follows the create request sent from that popup.
				newGroup.setMarkName(groupNameEdit.getText().toString());
				newGroup.setGroupMasterId(UserManager.getInstance().userId);// 新建的群，自己就是群主。
				chatManager.dbManager.saveGroup(newGroup);
				chatManager.groups.add(newGroup);
				PinyinUtils.setFriendPinyin(newGroup);
				chatManager.sortGroups();
				// Setting the field before addMembersToGroup is required, since that method reads
				// group's id for every request.
				group = newGroup;
				// Membership requests for the picked friends go out only after the server has
				// assigned the new group's id.
				addMembersToGroup();
			} else {
				hideProgressDialog();
			}
			break;
		case 2024:// 添加群成员的回应
			WatchChatNetBaseStruct.AddMemberInGroupRecv response = (WatchChatNetBaseStruct.AddMemberInGroupRecv) pkg;
			// Counts every reply, successful or not, so failed additions still count toward
			// completion.
			responseCount++;
			// On success the matching picked friend is saved to the database and added to the
			// in-memory group; a failure hides the progress dialog but still counts.
			if (response.result == 0) {
				Iterator<ChatFriend> iterator = selectedFriends.iterator();
				ChatFriend obj = null;
				while (iterator.hasNext()) {
					obj = iterator.next();
					if (obj.getUserId() == response.friend_id) {
						ChatManager chatManager = ChatManager.getInstance();
						int groupId = group.getGrounpId();
						chatManager.dbManager.saveGroupFriend(groupId, obj);
						group.addMember(obj);
						break;
					}
				}
			} else {
				hideProgressDialog();
			}

			// Example: with 3 friends picked and replies ok, failed, ok, the third reply brings
			// the count to 3 and the group chat opens with only the two successful members added.
			if (responseCount == selectedFriends.size()) {
				hideProgressDialog();
				int groupId = group.getGrounpId();
				// Passes -1 as the user so the chat opens on the group.
				startChat(-1, groupId);
			}
			break;
		}
	}

	/**
	 * 多选联系人头像的适配器
	 * 
	 */
	public final class SelectedMemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads the activity's selectedFriends directly, so callers must call
			// notifyDataSetChanged after each change to that list.
			return selectedFriends.size();
		}

		@Override
		public Object getItem(int position) {
			return selectedFriends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id; the click handler also relies on positions matching
			// selectedFriends.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatFriend friend = selectedFriends.get(position);
			// A recycled view is reused and only its image is replaced.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.group_search_result_item,
						null);
			CircleImageView imageView = (CircleImageView) convertView
					.findViewById(R.id.iv_pic);
			// ImageLoader fetches the friend's icon into the circular view with the shared
			// head-image options.
			ImageLoader.getInstance().displayImage(friend.getIconUrl(),
					imageView, HeadImageOptions.getDefaultOptions());
			return convertView;

		}
	}

}
