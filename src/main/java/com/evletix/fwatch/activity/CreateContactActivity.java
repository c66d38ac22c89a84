/*
 * Adds a contact that is only a phone number, not an app user, to a watch's phone friend list. The
 * screen reuses the friend detail layout, relabels its fields, and hides the detail area and the
 * delete button. The add button checks for a mark name, a phone number and a duplicate number,
 * then saves the contact to the local database, keeps it as pendingFriend and sends the add
 * request. The 2032 reply for the same watch then puts pendingFriend into the cached FriendList
 * and closes the screen. Photo pick and crop results, and the preset avatar choices, set the icon
 * shown.
 */
package com.evletix.fwatch.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.talk.ChatDbManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendList;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.FileUtil;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.LengthLimitWatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// 添加非用户联系人
public class CreateContactActivity extends BaseActivity implements View.OnClickListener, PackageListener {

	private TextView nicknameLabel;
	private TextView markNameLabel;
	private TextView phoneNumberLabel;

	/**
	 * markNameEdit holds the mark name, and phoneEdit holds the number that the add button checks
	 * and sends; phoneEdit is prefilled from the phone_number extra.
	 */
	EditText markNameEdit;
	EditText phoneEdit;// 长号码
	private EditText phoneNumberEdit;// 短号码
	private String phoneNumber;
	private ImageView friendIcon;
	private PopupWindow avatarPopup;
	private Button sendButton;// 添加
	private Button deleteButton;// 删除
	private RelativeLayout detailLayout;

	private String cropSourcePath;// 裁剪的图片来源
	private Uri cropOutputUri;

	/**
	 * Set from the watch_userid extra, or -1 when the extra is absent. It is compared with the
	 * watch id in each 2032 reply.
	 */
	int watchUserId;

	/**
	 * Contact built by the add button and kept until the 2032 reply adds it to the cached list. It
	 * is null before the first tap.
	 */
	ChatFriend pendingFriend = null;

	// 剪切图片
	private void cropPhoto(String filePath) {
		// Starts the system crop activity on the given file with a 1:1 aspect and a 150 by 150
		// output, written as JPEG to small.jpg at the external storage root. The output Uri is
		// kept in cropOutputUri because the request-code 1 result reads the bitmap back from it.
		// If no activity handles the crop action, the user gets a toast and nothing else changes.
		try {
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			String type = FileUtil.getMimeType(new File(filePath));

			intent.setDataAndType(Uri.fromFile(new File(filePath)), type);

			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);

			// Every crop writes to this same path, so a new crop overwrites the previous image.
			Uri cropOutputUri1 = Uri
					.parse("file:///" + Environment.getExternalStorageDirectory().getPath() + "/small" + ".jpg");
			cropOutputUri = cropOutputUri1;

			intent.putExtra("output", cropOutputUri1);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			showToast(R.string.picture_cut_err);
		}
	}

	/**
	 * Replies for other watches are ignored by comparing watchId with this screen's watch. With
	 * result 0, the pending contact gets user id 0 and its pinyin, and it is added to the watch's
	 * cached FriendList. The phone friends are then re-sorted with the shared comparator, and the
	 * contact is saved through ChatManager before the screen closes. A non-zero result only hides
	 * the dialog and leaves the form open.
	 */
	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg) {
		switch (pkg.mTradeCode) {
		case 2032: {// 添加非用户联系人
			WatchChatNetBaseStruct.WatchAddPhoneFriendRecv recv = (WatchChatNetBaseStruct.WatchAddPhoneFriendRecv) pkg;

			if (watchUserId == recv.watchId) {
				hideProgressDialog();
				if (recv.result == 0) {
					showToast(R.string.add_success);
					ChatManager manager = ChatManager.getInstance();

					FriendList friendList = FriendListCache.getInstance().getFriendList(watchUserId);
					pendingFriend.setUserId(0);
					PinyinUtils.setFriendPinyin(pendingFriend);
					friendList.addFriend(pendingFriend);

					Collections.sort(friendList.phoneFriends, manager.sortComparator);

					manager.saveFriend(watchUserId, pendingFriend);
					finish();
				}
			}
		}
			break;
		default:
			break;
		}

	}

	/**
	 * Handles three request codes. Code 0 is a picked image: its Uri is turned into a file path
	 * and cropped, or a toast is shown if no path is found. Code 1 is the crop result, decoded
	 * from cropOutputUri into the icon. Code 3 crops cropSourcePath once external storage is
	 * mounted. A cancelled result does nothing for each code, and every code is then passed to the
	 * superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (RESULT_OK == resultCode) {
				String path = FileUtils.getPathFromUri(CreateContactActivity.this, data.getData());
				if (!TextUtils.isEmpty(path)) {
					cropPhoto(path);
				} else {
					showToast(R.string.find_no_file);
				}
			}
		} else if (1 == requestCode) {// 裁剪图片
			Bitmap bitmap = null;
			if (RESULT_OK == resultCode) {
				try {
					InputStream in = getContentResolver().openInputStream(cropOutputUri);
					try {
						// The stream is closed in finally even if decoding throws. An IOException
						// leaves bitmap null, and setting a null bitmap clears the icon.
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						if (in != null) {
							in.close();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				friendIcon.setImageBitmap(bitmap);
			}
		} else if (3 == requestCode && RESULT_OK == resultCode) {
			String sdState = Environment.getExternalStorageState();
			// Without mounted external storage the crop output path cannot be written, so the crop
			// is not started.
			if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
				showToast(R.string.invalidSD);
				return;
			}
			cropPhoto(cropSourcePath);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles the avatar popup's preset choices, each of which sets a bundled drawable on the
	 * icon. The popup is dismissed after any click, including ids not listed.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.father:
			friendIcon.setImageResource(R.drawable.father);
			break;
		case R.id.mother:
			friendIcon.setImageResource(R.drawable.mother);
			break;
		case R.id.grandpa:
			friendIcon.setImageResource(R.drawable.grandpa);
			break;
		case R.id.grandma:
			friendIcon.setImageResource(R.drawable.grandma);
			break;
		case R.id.class_mate:
			friendIcon.setImageResource(R.drawable.classmates);
			break;
		case R.id.friends:
			friendIcon.setImageResource(R.drawable.friends);
			break;
		default:
			break;
		}
		avatarPopup.dismiss();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_detail;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			phoneNumber = intent.getStringExtra("phone_number");
			// -1 marks a missing watch id. With no intent at all, the field keeps its default of 0
			// and phoneNumber stays null, so phoneEdit starts empty.
			watchUserId = intent.getIntExtra("watch_userid", -1);
		}

		setTitleBar(R.string.create_contact);
		nicknameLabel = (TextView) this.findViewById(R.id.noctice_nicname);
		nicknameLabel.setText(R.string.markname_);
		markNameLabel = (TextView) this.findViewById(R.id.markname);
		markNameLabel.setText(R.string.long_number_);
		phoneNumberLabel = (TextView) this.findViewById(R.id.tv_notice_phone_number);
		phoneNumberLabel.setText(R.string.short_number_);
		markNameEdit = (EditText) this.findViewById(R.id.tv_mark_name);
		phoneEdit = (EditText) this.findViewById(R.id.et_markname);
		phoneNumberEdit = (EditText) this.findViewById(R.id.tv_phone_number);
		detailLayout = (RelativeLayout) this.findViewById(R.id.detail_layout);
		// The detail area and the delete button are hidden because this screen only creates a
		// contact.
		detailLayout.setVisibility(View.GONE);

		// The short number field takes at most short_number_limit characters, while the mark name
		// length goes through LengthLimitWatcher with watch_mark_limit.
		int watch_short_num_limit = getResources().getInteger(R.integer.short_number_limit);
		InputFilter[] filters = { new InputFilter.LengthFilter(watch_short_num_limit) };
		phoneNumberEdit.setFilters(filters);
		markNameEdit.addTextChangedListener(new LengthLimitWatcher(markNameEdit, null,
				getResources().getInteger(R.integer.watch_mark_limit)));

		deleteButton = (Button) this.findViewById(R.id.delete_friend);
		deleteButton.setVisibility(View.GONE);
		sendButton = (Button) this.findViewById(R.id.send_message);
		sendButton.setText(R.string.add);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Checks run in order: an empty mark name, an empty phone number, then a number
				// already in the watch's cached phone friends by exact string match. The first
				// failure shows its toast and stops the add. A null cached list skips the
				// duplicate check.
				if (markNameEdit.getText().toString().equals("")) {
					showToast(R.string.markname_null);
				} else if (phoneEdit.getText().toString().equals("")) {
					showToast(R.string.phone_null);
				} else {
					String markName = markNameEdit.getText().toString();
					String phoneNumber = phoneEdit.getText().toString();

					List<ChatFriend> phoneFriends = FriendListCache.getInstance().getPhoneFriends(watchUserId);
					if (phoneFriends != null) {
						for (ChatFriend friend : phoneFriends) {
							if (friend.getPhoneNumber().equals(phoneNumber)) {
								showToast(R.string.already_friend);
								return;
							}
						}
					}

					ChatFriend friend = new ChatFriend();
					friend.setUserId(0);
					friend.setPhoneFriend(true);// 设置成是非用户
					friend.setMarkName(markName);
					friend.setPhoneNumber(phoneNumber);
					// The contact goes into the local database before the server replies; the 2032
					// reply puts it into the cached list.
					ChatDbManager.getInstance(CreateContactActivity.this).savePhoneFriend(watchUserId, friend);

					// The request carries a list, here with a single entry whose pinyin initial
					// comes from the mark name.
					ArrayList<WatchChatNetBaseStruct.ApplicantMessage> messages = new ArrayList<WatchChatNetBaseStruct.ApplicantMessage>();

					WatchChatNetBaseStruct.ApplicantMessage message = new WatchChatNetBaseStruct.ApplicantMessage();
					message.phonename = markName;
					message.phoneNum = phoneNumber;
					message.pinyin = PinyinUtils.getPinyinInitial(message.phonename);
					friend.setPhoneNumber(message.phoneNum);
					friend.setMarkName(message.phonename);
					// Kept so the 2032 reply can add this same object to the cached list.
					pendingFriend = friend;
					messages.add(message);

					int customerId = UserManager.getInstance().userId;
					// The progress dialog appears only if the request went out; the 2032 reply
					// closes the screen.
					boolean is = WatchChatRequests.controlWatchAddPhoneFriend(customerId, watchUserId, messages);
					if (is) {
						showProgressDialog();
					}
				}
			}
		});

		phoneEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEdit.setText(phoneNumber);
		phoneNumberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		friendIcon = (ImageView) this.findViewById(R.id.friend_icon);
		// Added here and removed in onDestroy, so replies reach this screen only while it exists.
		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageListenerRegistry.getInstance().removeListener(this);
	}

}
