/*
 * Screen for adding a phone contact, entered by name and number, to one watch's friend list. It
 * also lets the user pick, shoot and crop a photo and upload it as a head icon. The confirm button
 * validates the input, keeps the new contact in pendingFriend and sends the request over the
 * socket through WatchChatRequests. The reply arrives through PackageListenerRegistry as trade
 * code 2032 and, on success, adds pendingFriend to the cached FriendList, saves it and closes the
 * screen. The listener is registered in onCreate and removed in onDestroy, and watchUserId comes
 * from the launching intent or the saved state.
 */
package com.evletix.fwatch.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.SetHeadIconRsp;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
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
import com.evletix.fwatch.util.FileUtil;
import com.evletix.fwatch.util.FileUtils;
import com.evletix.fwatch.util.ImageUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.InvalidCharWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * 
 * 添加手机联系人页面
 * 
 */
public class WatchAddContactActivity extends BaseActivity implements
		PackageListener {
	/** * LOG_TAG */
	private static final String LOG_TAG = WatchAddContactActivity.class
			.getName();
	/**
	 * The name field gets a LengthLimitWatcher, sized by the nick_name_limit resource, that wraps
	 * an InvalidCharWatcher; see onCreate.
	 */
	EditText nameEdit = null;
	EditText phoneEdit = null;
	/** * TextView 初始化 */
	private TextView confirmView = null; 
	private TextView cancelView = null;
	private ImageView headPic;
	private LinearLayout rootLayout;
	/** * Uri照片在地址 */
	private Uri cropOutputUri;
	/**
	 * Photo file that startCrop receives when a request code 3 result comes back.
	 */
	private String photoPath;
	
	/**
	 * 手表上注册的账号ID
	 */
	Integer watchUserId;

	
	/**
	 * 将抬头信息转成int数组
	 */
	private int[] avatarIcons = new int[] { R.drawable.father, R.drawable.mother, R.drawable.grandpa,
			R.drawable.grandma, R.drawable.grandfather, R.drawable.grandmother,
			R.drawable.classmates, R.drawable.friends };
	/**
	 * 将抬头信息转成数组
	 */
	private int[] relationTitles = new int[] { R.string.father, R.string.mother,
			R.string.grandpa, R.string.grandma, R.string.grandfather,
			R.string.grandmother, R.string.classmate, R.string.friends };

	/**
	 * 添加手机联系人，发送send
	 */
	ChatFriend pendingFriend = null;

	/**
	 * 初始化所有数据
	 * @param savedInstanceState
	 */
	private void initData(Bundle savedInstanceState) {
		// Only a saved bundle sets watchUserId here; on a first launch it stays as it was, which
		// is null before onCreate reads the intent.
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState.getInt("watch_userid");
		}
		Logger.logInfo(LOG_TAG, "initData():watch_userid="+watchUserId);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.family_num;
	}

	/**
	 * 裁剪图片
	 * @param photoPath
	 */
	private void startCrop(String photoPath) {
		// Asks for a square 1:1 crop scaled to 150x150 JPEG, written to small.jpg in external
		// storage; request code 1 routes the result to the crop branch of onActivityResult, and a
		// missing crop handler shows a toast instead.
		try {
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			File file = new File(photoPath);
			String type = FileUtil.getMimeType(file);
			intent.setDataAndType(Uri.fromFile(new File(photoPath)), type);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// Kept in a field because onActivityResult reads the cropped image back from this same
			// Uri.
			cropOutputUri = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			showToast(R.string.picture_cut_err);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.evletix.fwatch.socket.PackageListener#onPackageReceived(com.evletix.fwatch
	 * .socket.WatchChatNetBaseStruct.BasePackage)
	 */
	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage msg) {
		// Only trade code 2032, the add-phone-friend reply, is handled; every other package is
		// ignored.
		switch (msg.mTradeCode) {
		case 2032:{
			
			WatchChatNetBaseStruct.WatchAddPhoneFriendRecv watchAddPhoneFriendRecv = (WatchChatNetBaseStruct.WatchAddPhoneFriendRecv) msg; 
			// Replies for another watch are skipped and leave the progress dialog showing; a
			// matching reply with a non-zero result hides the dialog but keeps the screen open
			// with no message.
			if(watchUserId.intValue()==watchAddPhoneFriendRecv.watchId)//同一个ID
			{
				hideProgressDialog(); 
				if (watchAddPhoneFriendRecv.result == 0) {
					showToast(R.string.add_success);
					ChatManager chatManager = ChatManager.getInstance();
					FriendList friendList = FriendListCache.getInstance()
							.getFriendList(watchUserId.intValue());
					// pendingFriend was filled by the confirm click just before the request went
					// out; after adding it, phoneFriends is re-sorted with the manager's
					// comparator so the new entry lands in its group.
					pendingFriend.setUserId(0);
					PinyinUtils.setFriendPinyin(pendingFriend);
					friendList.addFriend(pendingFriend); //新添加好友
					Collections.sort(friendList.phoneFriends, chatManager.sortComparator);//分组排序
					chatManager.saveFriend(watchUserId.intValue(), pendingFriend);
					finish(); 
				}
			} 
		}  
			break;
		}
	}

	/**
	 * 处理选图、裁剪和拍照的返回结果
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 is a gallery pick: the Uri is turned into a file path and cropped, or a toast is
		// shown when no path is found.
		if (0 == requestCode) {
			if (RESULT_OK == resultCode) { 
				//调用系统相册
				Uri uri = data.getData();
				String path = FileUtils.getPathFromUri(this, uri);
				if (!TextUtils.isEmpty(path)) {
					startCrop(path);
					dialog.dismiss();
				} else {
					showToast(R.string.find_no_file);
				}
			}
		} else if (1 == requestCode) {
			// Code 1 is the crop result, decoded from cropOutputUri; if the file cannot be opened,
			// bitmap stays null and is still passed to compressBitmap.
			if (RESULT_OK == resultCode) {
				Bitmap bitmap = null;
				InputStream cropInput = null;
				try {
					cropInput = getContentResolver().openInputStream(cropOutputUri);
					bitmap = BitmapFactory.decodeStream(cropInput);
				} catch (FileNotFoundException e) { 
					e.printStackTrace();
				} finally {
					if (cropInput != null) {
						try {
							cropInput.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Bitmap sendBitmap = ImageUtils.compressBitmap(bitmap);
				if (sendBitmap == null) {
					showToast(R.string.picture_parse_err);
				} else {
					// The logged-in account id is passed as both id arguments, and the callback
					// keeps the compressed bitmap so it is shown only after the upload succeeds.
					Integer userId = UserManager.getInstance().userId;
					ApiRequests.sendSetHeadIconRequest(userId, userId, "app", sendBitmap,
							new UploadHeadCallback(sendBitmap));
				}
			}
		} else if (3 == requestCode) {
			if (RESULT_OK == resultCode) {
				// Code 3 crops photoPath only when external storage is mounted; the early return
				// also skips the super call below.
				String state = Environment.getExternalStorageState();
				if (!state.equals(Environment.MEDIA_MOUNTED)) {
					showToast(R.string.invalidSD);
					return;
				} else {
					startCrop(photoPath);
					dialog.dismiss();
				}
			}
		} 
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		 
		// initData runs first, so a non-null intent overwrites any restored id. For example, a
		// restored 17 becomes 0 when the intent lacks the extra.
		initData(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			watchUserId =intent.getIntExtra("watch_userid", 0);
		}

		setTitleBar(R.string.add_telephone_contact);
		headPic = (ImageView) this.findViewById(R.id.head_pic);
		nameEdit = (EditText) this.findViewById(R.id.et_name);
		nameEdit.addTextChangedListener(new LengthLimitWatcher(nameEdit,new InvalidCharWatcher(nameEdit,null),getResources().getInteger(R.integer.nick_name_limit)));

		phoneEdit = (EditText) this.findViewById(R.id.et_phone);
		confirmView = (TextView) this.findViewById(R.id.text_confirm);
		cancelView = (TextView) this.findViewById(R.id.camera_cancel);
		rootLayout = (LinearLayout) this.findViewById(R.id.activity_main);
		// Touching the background hides the soft keyboard; the touch counts as consumed only when
		// hideSoftInputFromWindow reports the keyboard was hidden.
		rootLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				return mInputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
		});

		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirmView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: empty name, then empty phone, then a trimmed name longer
				// than 32 characters. A 33-character name is rejected with name_long.
				if (TextUtils.isEmpty(nameEdit.getText())) {
					showToast(R.string.name_null);
					return;
				}
				if (TextUtils.isEmpty(phoneEdit.getText())) {
					showToast(R.string.phone_null);
					return;
				}
				if (nameEdit.getText().toString().trim().length() > 32) {
					showToast(R.string.name_long);
					return;
				}
				int AccountId= UserManager.getInstance().userId;

				// When the cache has no list for this watch, ChatManager is asked to refresh and
				// the cache is read again.
				FriendList friendList =  FriendListCache.getInstance().getFriendList(watchUserId);
				if (friendList == null) {
					ChatManager.getInstance().refreshChatList(watchUserId);
					friendList = FriendListCache.getInstance().getFriendList(watchUserId);
				}
				String phone = phoneEdit.getText().toString();
				// A number already in the list, matched as the typed string, is refused instead of
				// being sent.
				if (friendList.findFriendByPhone(phone)!=null) {
					showToast(R.string.phone_isfriend);
				} else {
					
					ChatFriend friend = new ChatFriend();
					friend.setPhoneFriend(true);
					
					ArrayList<WatchChatNetBaseStruct.ApplicantMessage> applicantMessageList=
							new ArrayList<WatchChatNetBaseStruct.ApplicantMessage>();											
					WatchChatNetBaseStruct.ApplicantMessage applicantMessage = new WatchChatNetBaseStruct.ApplicantMessage();
					applicantMessage.phonename= nameEdit.getText().toString();
					applicantMessage.phoneNum= phone; 
					applicantMessage.pinyin=PinyinUtils.getPinyinInitial(applicantMessage.phonename);
					
					friend.setPhoneNumber(applicantMessage.phoneNum); 
					friend.setMarkName(applicantMessage.phonename);
					// Only one contact can be pending; a second confirm before the reply replaces
					// it.
					pendingFriend = friend;
					applicantMessageList.add(applicantMessage);
					// The progress dialog appears only when the send reports true; otherwise the
					// click gives no feedback.
					boolean sendFlag = WatchChatRequests.controlWatchAddPhoneFriend(AccountId,watchUserId, applicantMessageList);
					if(sendFlag)
					{ 
						showProgressDialog();
					}
				}
			}
		});
		// 注册接收socket包的监听
		PackageListenerRegistry.getInstance()
				.addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener here pairs with the addListener in onCreate, so a destroyed screen
		// stops getting socket packages.
		PackageListenerRegistry.getInstance()
				.removeListener(this);
	}

	/**
	 * @param savedInstanceState
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo(LOG_TAG, "onRestoreInstanceState():watch_userid="+watchUserId);
		// Runs after onCreate, so the saved watch id replaces the intent value read there.
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * @param outState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(LOG_TAG, "onSaveInstanceState():watch_userid="+watchUserId);
		// Saves the watch id so that initData can restore it after the activity is recreated.
		outState.putInt("watch_userid", watchUserId);
		super.onSaveInstanceState(outState);
	}

	/**
	 * 上传头像的回调，成功后显示裁剪后的Bitmap
	 */
	private final class UploadHeadCallback extends AccountErrorListener {

		/**
		 * Cropped and compressed image shown in headPic once the server accepts it.
		 */
		private Bitmap bitmap;

		public UploadHeadCallback(Bitmap bitmap) {
			super();
			this.bitmap = bitmap;
		}

		@Override
		public void onEnd(Response res) {
			// Hides the dialog whether the call succeeded or not, and shows upload_fail when no
			// connection was made.
			hideProgressDialog();
			if (res.isConnectSuccess()) {
				Logger.logInfo(LOG_TAG, "uploadHead.onEnd():"+res.toString());
			} else {
				showToast(R.string.upload_fail);
			}
			super.onEnd(res);
		}

		@Override
		public void onFailure(HttpException e, Response res) {
			// A failed request also hides the dialog and shows upload_fail before the base
			// listener runs.
			hideProgressDialog();
			showToast(R.string.upload_fail);
			super.onFailure(e, res);
		}

		@Override
		public void onStart(AbstractRequest req) {
			// The dialog appears when the request starts and is hidden by onEnd, onFailure or
			// onSuccess.
			showProgressDialog();
			super.onStart(req);
		}

		@Override
		public void onSuccess(Object object, Response res) {
			// A result above zero counts as success and stores the returned head URL in
			// UserManager; a null response or a result of zero or less shows parse_fail.
			SetHeadIconRsp rsp = (SetHeadIconRsp) object;
			hideProgressDialog();
			if (rsp != null && rsp.getResult()>0) {
				String path = rsp.getHeadUrl();
				UserManager.getInstance().headUrl = path;
				headPic.setImageBitmap(bitmap);
				showToast(R.string.upload_success);
			} else {
				showToast(R.string.parse_fail);
			}
			super.onSuccess(rsp, res);
		}
	}

	@Override
	protected void onStart() {
		// Adds nothing beyond the base class start handling.
		super.onStart();
	}
}
