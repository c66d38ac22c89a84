/*
 * Shows one user's pending friend and bind verifications as a list and lets the phone user accept
 * or delete them. loadVerifications copies the matching entries from ChatManager into the shared
 * verifications list, which VerificationAdapter draws. Socket packages delivered through
 * PackageListenerRegistry either merge updated entries into that list or report the outcome of an
 * add-friend confirm. Add-friend entries are answered over the socket with WatchChatRequests,
 * while other kinds go over HTTP in dealConfirm, whose reply DealConfirmListener handles. The
 * activity registers as a package listener at the end of onCreate, removes itself in onDestroy,
 * and marks unread entries as read in onPause.
 */
package com.evletix.fwatch.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.litesuits.http.request.param.HttpMethods;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.DealConfirmReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.LiteHttpHolder;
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
import com.evletix.fwatch.talk.FriendVerification;
import com.evletix.fwatch.talk.FriendVerificationComparator;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.HeadImageOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VerificationActivity extends BaseActivity implements PackageListener {

	private static final String TAG = VerificationActivity.class.getName();
	private ListView listView = null;
	/**
	 * Holds the same objects as ChatManager.verifications, so state set here is seen there too;
	 * the adapter and DealConfirmListener's redraw both read it.
	 */
	List<FriendVerification> verifications = null;
	private Context context = null;
	VerificationAdapter adapter = null;
	/**
	 * Whose entries are shown; onCreate compares it with the logged-in user to pick the title, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private int userId = 0;

	/**
	 * Saved state wins over the launch intent, so after recreation the saved "user_id" is used.
	 * The list is created once and only appended to, so a reload must clear it first.
	 */
	private void loadVerifications(final Bundle savedInstanceState) {
		Bundle bundle;
		if (savedInstanceState != null) {
			bundle = savedInstanceState;
		} else {
			bundle = getIntent().getExtras();
		}

		if (verifications == null) {
			verifications = new ArrayList<FriendVerification>();
		}

		if (bundle != null) {
			// A bundle without "user_id" falls back to the logged-in user; for example, with no
			// extra and current user 7, user 7's entries are shown.
			this.userId = bundle.getInt("user_id", UserManager.getInstance()
					.userId.intValue());
		} else {
			this.userId = UserManager.getInstance().userId;
		}

		// Only entries whose user id matches are copied, in ChatManager's order.
		for (FriendVerification verification : ChatManager.getInstance().verifications) {
			if (verification.getUserId() == this.userId)
				this.verifications.add(verification);
		}
	}

	// Sends the accept/reject answer for a bind request to the server
	private void dealConfirm(Integer userId, Integer msgId, boolean accept) {
		DealConfirmListener listener = new DealConfirmListener(this);
		String token = UserManager.getInstance().token;
		String account = UserManager.getInstance().mobile;
		Integer currentUserId = UserManager.getInstance().userId;
		String url = ServerConfig.dealConfirmUrl;
		// POSTs with encryption headers a body wrapping DealConfirmReq, which carries the
		// session's account, id and token plus the entry's user id, message id and accept flag;
		// the reply is parsed into BaseRsp.
		TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(url, BaseRsp.class)
				.setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(new DealConfirmReq(account, currentUserId.intValue(), token, userId, msgId, accept)))
				.setHttpListener(listener);
		// Runs asynchronously, so the list only changes once DealConfirmListener.onSuccess runs.
		LiteHttpHolder.getClient().executeAsync(request);
	}

	@Override
	public final void onPackageReceived(
			WatchChatNetBaseStruct.BasePackage basePackage) {
		List<FriendVerification> updateVerifications = null;

		// Packages cast to the two confirm-request types carry entry lists that are merged below;
		// AddFriendConfirmRecv is the reply to an add-friend confirm. Any other code leaves
		// updateVerifications null and nothing happens.
		switch (basePackage.mTradeCode) {
		case 2017:
			WatchChatNetBaseStruct.WatchAddFriendConfirmReq watchAddFriendConfirm = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) basePackage;
			updateVerifications = watchAddFriendConfirm.vers;
			break;
		case 2048:
			WatchChatNetBaseStruct.AppAddFriendConfirmReq appAddFriendConfirm = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) basePackage;
			updateVerifications = appAddFriendConfirm.vers;
			break;
		case 2051:
			WatchChatNetBaseStruct.AddFriendConfirmRecv confirmRecv = (WatchChatNetBaseStruct.AddFriendConfirmRecv) basePackage;
			// Dismisses the progress dialog shown when an accept was sent, whatever the result.
			hideProgressDialog();
			// On result 0 the entry with the matching message id triggers a friend-list reload,
			// the phone list if it belongs to the logged-in user and otherwise that watch's list,
			// each passing the cached address version.
			if (confirmRecv.result == 0) {
				for (FriendVerification ver : verifications) {
					if (ver.getMsgId() == confirmRecv.msgId) {
						int currentUserId = UserManager.getInstance()
								.userId;
						ChatManager chatManager = ChatManager.getInstance();
						if (ver.getUserId() == currentUserId) {
							WatchChatRequests.getPhoneFriendList(currentUserId,
									chatManager.getAddressVersion(currentUserId));
						} else {
							WatchChatRequests
									.getWatchFriendList(currentUserId, ver.getUserId(),
											chatManager.getAddressVersion(ver.getUserId()));
						}
						adapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (confirmRecv.result == 4005) {
				// On result 4005 the entry is removed only if its owner's friend list is cached
				// and lacks that friend; the break right after remove stops the loop before it
				// steps on past a changed list.
				for (FriendVerification ver : verifications) {
					if (ver.getMsgId() == confirmRecv.msgId) {
						FriendList friendList = FriendListCache.getInstance()
								.getFriendList(ver.getUserId());
						if (friendList != null && friendList.findFriendById(ver.getFriendId()) == null) {
							verifications.remove(ver);
							break;
						}
					}
				}
				adapter.notifyDataSetChanged();
			}
			break;
		}

		// An entry matching on both user id and friend id is updated in place; for example, a
		// resent request from friend 12 to user 5 replaces the old row's message id, icon,
		// nickname, text and state instead of adding a row.
		if (updateVerifications != null) {
			if (updateVerifications.size() > 0) {
				for (FriendVerification updateVer : updateVerifications) {
					boolean isUpdate = false;
					for (FriendVerification currentVer : verifications) {
						if ((currentVer.getUserId() == updateVer.getUserId())
								&& (currentVer.getFriendId() == updateVer
										.getFriendId())) {
							isUpdate = true;
							currentVer.setMsgId(updateVer.getMsgId());
							currentVer.setIconUrl(updateVer.getIconUrl());
							currentVer.setNicname(updateVer.getNicname());
							currentVer.setVerificationMsg(updateVer
									.getVerificationMsg());
							currentVer.setVerificationState(updateVer
									.getVerificationState());
							break;
						}
					}
					if (!isUpdate) {
						// New entries are added only if they belong to this screen's user id (the
						// user asked, as loadVerifications selects them).
						if (updateVer.getUserId() == userId) {
							verifications.add(updateVer);
						}
					}
				}

				// Re-sorted after merging so appended entries take their place in the comparator's
				// order.
				Collections.sort(verifications,
						new FriendVerificationComparator());
				adapter.notifyDataSetChanged();
			}
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for inflating rows in the adapter.
		context = getApplicationContext();
		// userId must be loaded before the title check below.
		loadVerifications(savedInstanceState);
		if (this.userId == UserManager.getInstance().userId.intValue()) {
			setTitleBar(R.string.title_verification);
		} else {
			setTitleBar(R.string.title_watch_message);
		}

		listView = (ListView) findViewById(R.id.tv_content);
		if (listView != null) {
			adapter = new VerificationAdapter();
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The dialog offers a single delete item, so which can only be 0.
				AlertDialog.Builder builder = new AlertDialog.Builder(VerificationActivity.this);
				builder.setItems(new String[] { getResources().getString(R.string.delete)},
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0:
									FriendVerification verification = verifications.get(position);
									// Removes the entry from ChatManager's stored and in-memory
									// lists, then, unless it was already accepted, sends a reject:
									// a socket confirm with result 0 for add-friend entries, or
									// dealConfirm with accept false for others.
									ChatManager.getInstance().deleteVerification(verification.getUserId(),verification.getFriendId());
									ChatManager.getInstance().verifications.remove(verification);
									if (verification.getMsg_type() == FriendVerification.ADDFRIEND) {
										if (verification.getVerificationState() != FriendVerification.VERIFICATION_PASS) {
											WatchChatRequests.addFriendConfirm(UserManager.getInstance().userId.intValue(),verification.getMsgId(), 0);
										}
									} else {
										if (verification.getVerificationState() != FriendVerification.VERIFICATION_PASS) {
											Integer userId = verification.getUserId();
											Integer msgId = verification.getMsgId();
											dealConfirm(userId,msgId,false);
										}
									}
									// The local list is changed last, after position was used to
									// look up the entry.
									verifications.remove(verification);
									adapter.notifyDataSetChanged();
									break;
								}
							}
						});
				builder.show();
				return true;
			}
		});
		
		// Registered after the adapter exists, because package handling calls
		// adapter.notifyDataSetChanged.
		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageListenerRegistry.getInstance().removeListener(this);
	}

	@Override
	protected void onPause() {
		// Leaving the screen turns every unread entry into read and stores the new state in
		// ChatManager, keyed by user id and friend id.
		for (FriendVerification verification : verifications) {
			if (verification.getVerificationState() == FriendVerification.VERIFICATION_UN_PASS) {
				verification
						.setVerificationState(FriendVerification.VERIFICATION_READ);
				ChatManager.getInstance().updateVerificationState(
						verification.getUserId(), verification.getFriendId(),
						verification.getVerificationState());
			}
		}
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logInfo(TAG, "onRestoreInstanceState():user_id=" + userId);

		// Cleared first because loadVerifications only appends; without this, entries loaded in
		// onCreate would appear twice.
		if (verifications != null) {
			verifications.clear();
		}
		loadVerifications(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logInfo(TAG, "onSaveInstanceState():user_id=" + userId);

		// Lets loadVerifications restore the same user's list after recreation.
		outState.putInt("user_id", userId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	/**
	 * Rows read straight from verifications, so each change to that list must be followed by
	 * notifyDataSetChanged.
	 */
	public final class VerificationAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return verifications.size();
		}

		@Override
		public Object getItem(int position) {
			return verifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Uses the position as the id, so ids shift when rows are removed.
			return position;
		}

		@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			
			final FriendVerification verification = verifications
					.get(position);
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag, so the view lookups happen
			// once per row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						R.layout.listitem_watch_message, null);
				holder.avatar = (CircleImageView) convertView
						.findViewById(R.id.imageView1);
				holder.message = (TextView) convertView
						.findViewById(R.id.tv_verify_message);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.tv_nickname);
				holder.positiveButton = (Button) convertView
						.findViewById(R.id.btn_positive);
				holder.negativeButton = (Button) convertView
						.findViewById(R.id.btn_negative);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.message.setText(verification.getVerificationMsg());
			holder.nickname.setText(verification.getNicname());
			
			// The device type picks the icon shown right of the nickname; unknown types clear it,
			// since a recycled row would otherwise keep the previous row's icon.
			if (verification.getDevice_type()==ChatFriend.DEVICE_PHONE) {
				holder.nickname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_phone4,0);
			} else if (verification.getDevice_type()==ChatFriend.DEVICE_WACTH) {
				holder.nickname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_watch4,0);
			} else if (verification.getDevice_type()==ChatFriend.DEVICE_MTK) {
				holder.nickname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_mtk,0);
			} else if (verification.getDevice_type()==ChatFriend.DEVICE_TOY) {
				holder.nickname.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_toy,0);
			}else {
				holder.nickname.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			}
			
			String iconUrl = verification.getIconUrl();			
			ImageLoader.getInstance().displayImage(iconUrl,holder.avatar,HeadImageOptions.getDefaultOptions());
			// The negative button is always hidden; only the positive button acts.
			holder.negativeButton.setVisibility(View.GONE);
			// Entries not yet accepted get a clickable button styled by kind, add-friend or bind;
			// accepted entries get a grey disabled button with an accepted label.
			if (verification.getVerificationState() != FriendVerification.VERIFICATION_PASS) {
				holder.positiveButton.setVisibility(View.VISIBLE);
				holder.positiveButton.setEnabled(true); // 可以点
				
				if (verification.getMsg_type() == FriendVerification.ADDFRIEND) {
					holder.positiveButton.setBackground(getResources().getDrawable(R.drawable.btn_edging));
					holder.positiveButton.setTextColor(getResources().getColor(R.color.titlebg));
					holder.positiveButton.setText(R.string.verification_accept);
				}else {
					holder.positiveButton.setBackground(getResources().getDrawable(R.drawable.btn_red));
					holder.positiveButton.setTextColor(getResources().getColor(R.color.red)); 
					holder.positiveButton.setText(R.string.accept_bind);
				}

			} else {
				holder.positiveButton.setEnabled(false); // 不可以点
				holder.positiveButton.setBackground(getResources().getDrawable(R.drawable.btn_gray));
				holder.positiveButton.setTextColor(getResources().getColor(R.color.textcolor3));
				holder.positiveButton.setVisibility(View.VISIBLE);
				
				if (verification.getMsg_type() == FriendVerification.ADDFRIEND) {
					holder.positiveButton.setText(R.string.verification_accepted);
				}else {
					holder.positiveButton.setText(R.string.accepted_bind);
				}
			}
			// The click marks the entry accepted and redraws before the request goes out, so the
			// button greys out at once even if the request later fails.
			holder.positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FriendVerification item = verifications.get(position);
					item.setVerificationState(FriendVerification.VERIFICATION_PASS);
					adapter.notifyDataSetChanged();
					
					// Add-friend entries are confirmed over the socket with result 1, and the
					// progress dialog opens only if that send returned true; the
					// AddFriendConfirmRecv reply closes it. Other kinds go through dealConfirm
					// with accept true.
					if (verification.getMsg_type() == FriendVerification.ADDFRIEND) {
						if (WatchChatRequests.addFriendConfirm(
								UserManager.getInstance().userId.intValue(),item.getMsgId(),1)) {
							showProgressDialog();;
						}
					} else {
						Integer userId = verification.getUserId();
						Integer msgId = verification.getMsgId();
						dealConfirm(userId,msgId,true);
					}
				}
			});
			return convertView;
		}
		/**
		 * Caches a row's child views; negativeButton is looked up but only ever hidden.
		 */
		private final class ViewHolder {
			CircleImageView avatar;
			TextView nickname;
			TextView message;
			Button positiveButton;
			Button negativeButton;
		}
	}
}
