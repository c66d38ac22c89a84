/*
 * Shows a watch's contact list by hosting ContactsFragment in the activity's content area. It
 * takes the watch id from the "watch_userid" intent extra and hands it to the fragment. Before
 * committing the fragment, it sends a socket request for the watch's friend list, passing the
 * address-book version ChatManager holds for that watch.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.evletix.fwatch.fragment.ContactsFragment;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.Logger;

/** 通讯录 */
public class WatchContactsActivity extends BaseActivity {
	private static final String TAG = WatchContactsActivity.class.getName();
	private Integer watchUserId;

	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState.getInt("watch_userid");
		}
		Logger.logInfo(TAG, "initData():watch_userid=" + watchUserId);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_contacts;
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		// Any value restored by initData is replaced here: the intent extra wins, or 0 when there
		// is no intent.
		watchUserId = 0;
		Intent intent = getIntent();
		if (intent != null) {
			// 获取watchUserId
			watchUserId = intent.getIntExtra("watch_userid", 0);
		}
		setTitleBar(R.string.tv_title_friend);
		// The friend-list request, with the watch's address-book version, and the fragment are
		// issued only while the activity is not finishing.
		if (!isFinishing()) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			ContactsFragment fragment = new ContactsFragment();
			fragment.watchUserId = watchUserId;
			// Unboxed once, so the same int is used for the request and the version lookup.
			int tmpUserId = watchUserId;
			WatchChatRequests.getWatchFriendList(UserManager
					.getInstance().userId, tmpUserId,
					ChatManager.getInstance().getAddressVersion(
							tmpUserId));
			fragmentTransaction.replace(android.R.id.content, fragment);
			fragmentTransaction.commit();
		}
	} // onCreate

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid="
				+ watchUserId);
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
		// Written under the key initData reads on restore.
		outState.putInt("watch_userid", watchUserId);
		super.onSaveInstanceState(outState);
	}
}
