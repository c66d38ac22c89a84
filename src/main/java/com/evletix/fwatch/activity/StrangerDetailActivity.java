/*
 * Shows a user who is not yet a contact, with nickname and avatar, and lets the user send an
 * add-friend request with a verification message. It reads "user_id" (the account sending the
 * request, defaulting to the logged-in user) and "friend" (the target) from the intent extras or
 * from saved state. The add button builds a full-screen popup whose confirm button sends one of
 * two socket requests through WatchChatRequests. Replies come back through onPackageReceived,
 * because the activity is registered in PackageListenerRegistry from onCreate until onDestroy, and
 * a zero result closes the popup and the screen.
 */
package com.evletix.fwatch.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.LengthLimitWatcher;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class StrangerDetailActivity extends BaseActivity implements PackageListener {
	private View addToAddressButton = null;
	private CircleImageView friendIcon = null;
	private TextView nicknameView = null;

	/**
	 * Target user, restored from the "friend" key.
	 */
	ChatFriend friend = null;

	/**
	 * Account the request is sent for; it equals the logged-in user's id unless another id is
	 * passed in.
	 */
	int userId = 0;
	View dialogView = null;
	PopupWindow verifyPopup = null;
	EditText validateInput = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_stranger_detail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		// Falls back to saved state when launched without extras; onSaveInstanceState writes both
		// keys read here.
		if (bundle == null) {
			bundle = savedInstanceState;
		}
		userId = bundle.getInt("user_id", UserManager.getInstance().userId);
		friend = (ChatFriend) bundle.getSerializable("friend");

		setTitleBar(R.string.title_detail);

		addToAddressButton = findViewById(R.id.add_to_address);
		friendIcon = (CircleImageView) findViewById(R.id.friend_icon);
		nicknameView = (TextView) findViewById(R.id.nicname);

		// With no friend, the name and avatar stay as the layout sets them.
		if(friend!=null){
			nicknameView.setText(friend.getNicName());
			ImageLoader.getInstance().displayImage(friend.getIconUrl(), friendIcon, HeadImageOptions.getDefaultOptions());
		}

		addToAddressButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The popup view is rebuilt on each click, so the fields below always point at
					// the newest popup.
					dialogView = getLayoutInflater().inflate(R.layout.dialog_add_contact, null);
					validateInput = (EditText) dialogView.findViewById(R.id.valitate);
					// Caps the verification message at the verify_message_limit integer resource.
					validateInput.addTextChangedListener(new LengthLimitWatcher(validateInput, null, getResources().getInteger(R.integer.verify_message_limit)));
					String nickName = null;
					int myId = UserManager.getInstance().userId;
					// Prefills "i am" plus a name: the other account's nickname from
					// ChatManager.otherFriends when requesting for another user, else the user's
					// own nickname.
					if (userId != myId) {
						List<ChatFriend> otherFriends = ChatManager.getInstance().otherFriends;
						for (ChatFriend friend : otherFriends) {
							if (friend.getUserId() == userId) {
								nickName = friend.getNicName().trim();
								break;
							}
						}
					} else {
						nickName = UserManager.getInstance().nickname;
					}
					validateInput.setText(getResources().getString(R.string.i_am) + nickName);
					// Full-screen focusable popup; outside touches are off, so it closes only
					// through cancel, a success reply or onDestroy.
					verifyPopup = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
					verifyPopup.setOutsideTouchable(false);

					dialogView.setFocusableInTouchMode(true);

					dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							verifyPopup.dismiss();
						}
					});

					dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							boolean content = false;
							int adminId = UserManager.getInstance().userId;
							String message = validateInput.getText().toString();// 验证消息
							// Requesting for oneself uses addAppPhoneFriend; for another account,
							// controlWatchAddAppFriend is sent with the logged-in user as admin
							// and that account's nickname initial in place of one's own.
							if(adminId == userId){  //添加自己的AppUser为好友
								String myPinyinNameInitial = PinyinUtils.getPinyinInitial(UserManager.getInstance().nickname);//我的名字的拼音首字符
								String pinyinNameInitial = PinyinUtils.getPinyinInitial(friend.getNicName());//对方的名字的拼音首字符
								content = WatchChatRequests.addAppPhoneFriend(userId, friend.getUserId(), message, myPinyinNameInitial, pinyinNameInitial);
							}else{
								ChatFriend chatFriend= ChatManager.getInstance().getFriendByUserId(userId);
								String myPinyinNameInitial = PinyinUtils.getPinyinInitial(chatFriend.getNicName());//我的名字的拼音首字符
								String pinyinNameInitial = PinyinUtils.getPinyinInitial(friend.getNicName());//对方的名字的拼音首字符
								content = WatchChatRequests.controlWatchAddAppFriend(adminId, userId, friend.getUserId(), null, null, message, myPinyinNameInitial, pinyinNameInitial);
							}
							// The progress dialog shows only when the request was sent; a reply
							// package hides it.
							if (content) showProgressDialog(true);
						}
					});

					if (verifyPopup != null && !verifyPopup.isShowing()) {
						verifyPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						verifyPopup.setFocusable(true);
					}
				} catch (Exception e) {
				}
			}
		});

		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		// The popup is dismissed before super so its window is not leaked; the listener is removed
		// afterwards so no more packages reach the closed activity.
		if (verifyPopup != null && verifyPopup.isShowing()) {
			verifyPopup.dismiss();
		}
		super.onDestroy();
		PackageListenerRegistry.getInstance().removeListener(this);
	}

	@Override
	public void onPackageReceived(WatchChatNetBaseStruct.BasePackage packageObj) {
		// Each trade code carries its own add-friend reply type; a non-zero result only hides the
		// progress dialog and leaves the popup open.
		switch (packageObj.mTradeCode) {
			case 2041: {
				WatchChatNetBaseStruct.AddFriendRecv recv = (WatchChatNetBaseStruct.AddFriendRecv) packageObj;
				hideProgressDialog();
				if(recv.result == 0){
					verifyPopup.dismiss();
					showToast(R.string.verify_success);
					finish();
				}
			}
			break;
			case 2016 :
				WatchChatNetBaseStruct.AddFriendForWatchRecv recv = (WatchChatNetBaseStruct.AddFriendForWatchRecv) packageObj;
				hideProgressDialog();
				if(recv.result == 0){
					verifyPopup.dismiss();
					showToast(R.string.verify_success);
					finish();
				}
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Same keys that onCreate reads back.
		outState.putInt("user_id", userId);
		outState.putSerializable("friend", friend);
	}
}
