/*
 * Edits one name in the chat contacts: a group name, or a friend's mark name on either the phone
 * user's own list or a watch's list. onCreate reads the friend or group and the owning user id
 * from the intent extras, or from the saved state when there are no extras. The complete button
 * sends one of three rename requests and shows a progress dialog when the request goes out.
 * onPackageReceived then matches the reply by trade code, updates ChatManager and the in-memory
 * copy, and re-sorts the affected list. It finishes with the new name as the result.
 */
package com.evletix.fwatch.activity;

import android.graphics.drawable.Drawable;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.InvalidCharWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

import java.util.Collections;

/**
 * 修改备注名
 */
public class EditMarkNameActivity extends BaseActivity implements PackageListener {
	private Integer watchUserId;
	EditText nameEdit = null;
	private Button completeButton = null;
	/**
	 * Set when a press starts on the clear icon, so a release there clears the text only if the
	 * press also began there.
	 */
	boolean drawableTouched = false;
	/**
	 * Owner of the contact list being edited. It equals the logged-in user for the phone's own
	 * contacts; otherwise it is a watch's user id.
	 */
	int userId = 0;
	ChatFriend friend = null;
	/**
	 * True when the bundle had a group entry. It picks the group rename request and the group
	 * title.
	 */
	boolean isGroup = false;

	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg) {
		// -1 means the package is none of the three replies, and the dialog is left as it is. 0 is
		// success. Any other value is the server's error code and only hides the dialog.
		int result = -1;

		switch (pkg.mTradeCode) {

		// 2035 answers the watch-friend request, 2047 the phone-contact request and 2028 the group
		// request, matching the three calls in the complete button.
		case 2035:
			WatchChatNetBaseStruct.AlterWatchMarkRecv recv = (WatchChatNetBaseStruct.AlterWatchMarkRecv) pkg;
			if (recv.result == 0) {
				ChatManager.getInstance().updateMarkName(userId, friend.getUserId(), nameEdit.getText().toString());
				result = 0;
			} else {
				result = recv.result;
			}
			break;
		case 2047:
			WatchChatNetBaseStruct.AlterMarkRecv markRecv = (WatchChatNetBaseStruct.AlterMarkRecv) pkg;
			if (markRecv.result == 0) {
				ChatManager.getInstance().updateFriendState(friend.getUserId(), -1, nameEdit.getText().toString());
				result = 0;
			} else {
				result = markRecv.result;// 来自服务器端的错误码，0 为成功
			}
			break;
		case 2028:
			WatchChatNetBaseStruct.AlterGroupNameRecv groupNameRecv = (WatchChatNetBaseStruct.AlterGroupNameRecv) pkg;
			if (groupNameRecv.result == 0) {
				ChatManager.getInstance().updateFriendState(-1, friend.getGrounpId(), nameEdit.getText().toString());
				result = 0;
			} else {
				result = groupNameRecv.result;
			}
			break;
		default:
			break;
		}

		// On success the new text is copied into the edited object and into the live copy held in
		// memory. That copy is in ChatManager's own lists when userId is the logged-in user, and
		// otherwise in the watch's FriendList from FriendListCache. Groups are found by group id
		// when it is above 0 and other friends by user id, and the list holding the entry is
		// re-sorted so its order follows the new name.
		if (result == 0) {
			hideProgressDialog();
			showToast(R.string.change_success);
			friend.setMarkName(nameEdit.getText().toString());
			ChatManager manager = ChatManager.getInstance();
			if (userId == UserManager.getInstance().userId) {
				if (friend.getGrounpId() > 0) {
					ChatFriend group = manager.getGroupById(friend.getGrounpId());
					if (group != null) {
						PinyinUtils.setFriendPinyin(group);
						group.setMarkName(nameEdit.getText().toString());
						manager.sortGroups();
					}
				} else {
					ChatFriend userFriend = manager.getFriendByUserId(friend.getUserId());
					if (userFriend != null) {
						userFriend.setMarkName(nameEdit.getText().toString());
						PinyinUtils.setFriendPinyin(userFriend);
						// Phone-type friends and other device types sit in separate lists, so only
						// the list holding this friend is re-sorted.
						if (userFriend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
							Collections.sort(manager.mobileFriends, manager.sortComparator);
						} else {
							Collections.sort(manager.otherFriends, manager.sortComparator);
						}
					}
				}
			} else {
				FriendList friendList = FriendListCache.getInstance().getFriendList(userId);
				// With no cached list for the watch there is nothing in memory to update, but the
				// result is still returned.
				if (friendList != null) {
					if (friend.getGrounpId() > 0) {
						ChatFriend group = friendList.findGroupById(friend.getGrounpId());
						if (group != null) {
							group.setMarkName(nameEdit.getText().toString());
							PinyinUtils.setFriendPinyin(group);
							Collections.sort(friendList.groups, manager.sortComparator);
						}
					} else {
						ChatFriend watchFriend = friendList.findFriendById(friend.getUserId());
						if (watchFriend != null) {
							watchFriend.setMarkName(nameEdit.getText().toString());
							PinyinUtils.setFriendPinyin(watchFriend);
							if (watchFriend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
								Collections.sort(friendList.deviceFriends, manager.sortComparator);
							} else {
								Collections.sort(friendList.otherDeviceFriends, manager.sortComparator);
							}
						}
					}
				}
			}
			// The caller reads the new name under the key "new name".
			Intent intent = new Intent();
			intent.putExtra("new name", nameEdit.getText().toString());
			setResult(RESULT_OK, intent);
			finish();
		} else if (result != -1) {
			hideProgressDialog();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_name_setting;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle;
		// Extras take priority, and the bundle written by onSaveInstanceState is used only when
		// the intent has no extras.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			bundle = b;
		} else {
			bundle = savedInstanceState;
		}
		// The presence of a group key, not its value, decides the mode.
		if (bundle.containsKey("group")) {
			isGroup = true;
			friend = (ChatFriend) bundle.getSerializable("group");
		} else {
			isGroup = false;
			friend = (ChatFriend) bundle.getSerializable("friend");
		}

		userId = bundle.getInt("user_id");
		watchUserId = bundle.getInt("watch_userid");

		if (isGroup) {
			setTitleBar(R.string.title_edit_group_name);
		} else {
			setTitleBar(R.string.title_edit_mark_name);
		}

		nameEdit = (EditText) this.findViewById(R.id.et_group_name);
		completeButton = (Button) this.findViewById(R.id.bt_complete);

		// The cursor is placed after the current name so that typing appends to it.
		nameEdit.setText(friend.getMarkName());
		if (!TextUtils.isEmpty(friend.getMarkName())) {
			nameEdit.setSelection(friend.getMarkName().length());
		}

		// The watchers are nested: InputFilterWatcher with 255 sits inside InvalidCharWatcher,
		// which sits inside LengthLimitWatcher, and LengthLimitWatcher gets the nick_name_limit
		// resource value.
		InputFilterWatcher inputFilterWatcher = new InputFilterWatcher(nameEdit, null, 255);
		LengthLimitWatcher textWatcher = new LengthLimitWatcher(nameEdit,
				new InvalidCharWatcher(nameEdit, inputFilterWatcher),
				getResources().getInteger(R.integer.nick_name_limit));
		nameEdit.addTextChangedListener(textWatcher);

		// 点击右侧图标清空输入
		nameEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Index 2 of getCompoundDrawables is the right drawable. A touch counts as on it
				// when x falls within the icon's width next to the right padding. For example,
				// width 600, padding 20 and an icon of 40 give x above 540.
				Drawable drawableRight = nameEdit.getCompoundDrawables()[2];
				if (drawableRight != null) {
					if (event.getX() > nameEdit.getWidth() - nameEdit.getPaddingRight()
							- drawableRight.getIntrinsicWidth()) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							drawableTouched = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP && drawableTouched) {
							nameEdit.setText("");
						}
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {// 防止过渡偏离范围后没有清空状态
						drawableTouched = false;
					}
				}
				// Returning false lets the EditText handle the touch as usual, so cursor placement
				// and the keyboard still work.
				return false;
			}
		});
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ChatManager.getInstance();

				String newNameStr = nameEdit.getText().toString();

				// The same-name check runs first, so clearing a name that was already empty shows
				// remark_same rather than name_null.
				if (newNameStr.equals(friend.getMarkName())) {
					showToast(R.string.remark_same);
				} else if (TextUtils.isEmpty(newNameStr)) {
					showToast(R.string.name_null);
				} else {
					boolean is = false;//设置备注
					if (isGroup) {
						is = WatchChatRequests.updateGroupName(userId, friend.getGrounpId(), newNameStr);
					} else {
						// When userId matches the logged-in user, the target is the phone's own
						// contact. Otherwise the request is sent by the logged-in user for the
						// watch userId.
						int customerId = UserManager.getInstance().userId;
						if (userId == customerId) {// 设置手机联系人备注
							is = WatchChatRequests.updatePhoneFriendMarkname(userId, friend.getUserId(),
									newNameStr);
						} else {
							is = WatchChatRequests.updateWatchFriendMarkName(customerId, userId, friend.getUserId(),
									newNameStr);
						}
					}
					// The dialog shows only when the request was sent, and onPackageReceived hides
					// it on any of the three replies.
					if (is) {
						showProgressDialog(true);
					}
				}
			}
		});

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only logs the inserted character count and changes nothing.
				Log.i("addTextChangedListener", "count=" + count);
			}

		});

		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageListenerRegistry.getInstance().removeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Writes under the same key onCreate checks, so the group or friend mode survives.
		// watch_userid is not written here.
		if (isGroup) {
			bundle.putSerializable("group", friend);
		} else {
			bundle.putSerializable("friend", friend);
		}
		bundle.putInt("user_id", userId);
	}
}
