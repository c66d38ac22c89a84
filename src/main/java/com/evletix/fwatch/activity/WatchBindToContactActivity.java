/*
 * Lets the user bind a watch, identified by the "watch_userid" extra, to contacts. On create it
 * registers for socket packages and fetches the app users already bound to the watch over HTTP. It
 * then lists ChatManager's mobile friends, marking those already bound. A bind starts in one of
 * two ways: a row's button sends the quick-bind request directly, or a phone number typed in a
 * popup goes out as a socket friend search. The reply to that search, trade code 2050, triggers
 * the same request. The pending request is held in bindRequest and cancelled by the next bind and
 * by onDestroy, and BindResponseCallback drives the progress dialog, toasts and row state.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.data.WatchBindAppListRsp;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.CmdSocketService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;

import java.util.ArrayList;
import java.util.List;

public class WatchBindToContactActivity extends BaseActivity implements PackageListener {
	/**
	 * Callback used by both bind paths. friend is null when it is built from a searched user id,
	 * so only binds started from a row mark that row as bound.
	 */
	private final class BindResponseCallback extends AccountErrorListener {
		private FriendItem friend;
		private int userId;

		public BindResponseCallback(FriendItem friend) {
			this.friend = friend;
			userId = friend.friend.getUserId();
		}

		public BindResponseCallback(int userId) {
			this.userId = userId;
		}

		@Override
		public void onEnd(Response resp) {
			WatchBindToContactActivity.this.hideProgressDialog();
			super.onEnd(resp);
		}

		@Override
		public void onFailure(HttpException error, Response rep) {
			WatchBindToContactActivity.this.hideProgressDialog();
			WatchBindToContactActivity.this.showToast(R.string.bind_fail);
			super.onFailure(error, rep);
		}

		@Override
		public void onStart(AbstractRequest request) {
			WatchBindToContactActivity.this.showProgressDialog();
			super.onStart(request);
		}

		@Override
		public void onSuccess(Object t, Response rep) {
			BaseRsp rsp = (BaseRsp) t;
			WatchBindToContactActivity.this.hideProgressDialog();
			// A positive result is success. A null response only hides the dialog and shows no
			// toast.
			if (rsp != null && rsp.getResult() > 0) {
				if (friend != null) {
					friend.selected = true;
					adapter.notifyDataSetChanged();
				}
				WatchBindToContactActivity.this.showToast(R.string.bind_success);
				// On success, socket command 16 is started with the bound user id.
				CmdSocketService.startCommand(WatchBindToContactActivity.this,
						16, userId);
			} else if (rsp != null) {
				String err = rsp.getErrMsg();
				// The server message is appended to the bind_fail text; a null message adds
				// nothing.
				String msg = WatchBindToContactActivity.this.getResources().getString(R.string.bind_fail)
						+ (err != null ? err : "");
				WatchBindToContactActivity.this.showToast(msg);
			}
			super.onSuccess(rsp, rep);
		}
	}

	/**
	 * Pairs a friend with whether it is already bound to this watch; the adapter disables the
	 * row's button when selected is true.
	 */
	private static final class FriendItem {
		ChatFriend friend;
		boolean selected = false;

		public FriendItem(ChatFriend friend) {
			this.friend = friend;
		}
	}

	private static final String TAG = WatchBindToContactActivity.class
			.getName();
	/**
	 * Each new bind cancels the request held here before replacing it, and onDestroy cancels it
	 * too.
	 */
	private TypedJsonRequest<BaseRsp> bindRequest;
	private ListView contactList;
	/** 点击绑定后显示手机输入dialog */
	View dialogView;
	ArrayList<FriendItem> friendItems;
	PopupWindow popupWindow;

	/**
	 * Number typed in the popup. It must outlive the click, because onPackageReceived reads it
	 * when the search reply arrives.
	 */
	protected String bindPhone;
	/** 输入手机号码 */
	EditText phoneInput;
	/** 用户id */
	private Integer watchUserId;

	ContactAdapter adapter;

	/**
	 * Bundle.getInt returns 0 when the key is absent. onCreate then reassigns the id from the
	 * intent, with 0 as the default.
	 */
	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState.getInt("watch_userid");
		}
		Logger.logInfo(TAG, "initData():watch_userid=" + watchUserId);
	}

	/**
	 * The reply arrives asynchronously as a package handled in onPackageReceived.
	 */
	protected static void sendBindCode(String s) {
		WatchChatRequests.searchFriend(UserManager.getInstance().userId, 0, s);
	}

	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage pkg) {
		// Only trade code 2050 is handled; other packages are ignored.
		switch (pkg.mTradeCode) {
		case 2050:
			WatchChatNetBaseStruct.SearchFriendRecv pinfo = (WatchChatNetBaseStruct.SearchFriendRecv) pkg;
			// Result 0 binds the found user id and nickname, with bindPhone as the bound number.
			// Result 4000 shows nothing, and any other value shows bind_err.
			if (pinfo.result == 0) {
				String phone = UserManager.getInstance().mobile;
				Integer userId = UserManager.getInstance().userId;
				if (bindRequest != null) {
					bindRequest.cancel();
				}
				bindRequest = ApiRequests.sendBindWatchQuickRequest(phone,
						userId, watchUserId, bindPhone, pinfo.userid,
						pinfo.nicname, new BindResponseCallback(pinfo.userid));
			} else if (pinfo.result != 4000) {
				showToast(R.string.bind_err);
			}
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_to_contact;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// 获取watchUserId
			watchUserId = intent.getIntExtra("watch_userid", 0);
			Logger.logInfo(TAG, "mWatchUserId" + watchUserId);
		}
		// Paired with removeListener in onDestroy; without it, search replies never reach this
		// activity.
		PackageListenerRegistry.getInstance().addListener(this);
		// 标题
		setTitleBar(R.string.bind_to_contact);
		// 绑定按钮
		findViewById(R.id.ll_bind).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// 点击绑定，生成一个输入框
							dialogView = getLayoutInflater().inflate(
									R.layout.dialog_bind_contact, null);
							// A new full-screen, focusable popup is built on each click, and
							// outside touches are not accepted.
							popupWindow = new PopupWindow(dialogView,
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT,
									true);
							popupWindow.setOutsideTouchable(false);
							phoneInput = (EditText) dialogView
									.findViewById(R.id.valitate);
							phoneInput.addTextChangedListener(new LengthLimitWatcher(
									phoneInput,
									new InputFilterWatcher(phoneInput, null,
											1),
									getResources().getInteger(
											R.integer.phone_number_limit) + 1));

							// The cancel button closes the popup and drops its focus without
							// sending anything.
							dialogView.setFocusableInTouchMode(true);
							dialogView.findViewById(R.id.btn_cancel)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													if (popupWindow != null
															&& popupWindow.isShowing()) {
														popupWindow
																.setFocusable(false);
														popupWindow.dismiss();
													}
												}
											});
							dialogView.findViewById(R.id.btn_confirm)
									.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											String phone = phoneInput.getText()
													.toString();
											// The user's own number is rejected before the format
											// check. The comparison is exact against the typed
											// text.
											if (phone.equals(UserManager
													.getInstance().mobile)) {
												showToast(R.string.no_bind_i);
												return;
											}
											if (TelephonyUtils
													.isValidPhoneNumber(phone)) {
												if (popupWindow != null
														&& popupWindow
																.isShowing()) {
													popupWindow
															.setFocusable(false);
													popupWindow.dismiss();
												}
												// bindPhone is stored before the search is sent,
												// because the reply handler reads it later.
												bindPhone = phone;
												sendBindCode(phone);
											} else {
												showToast(R.string.phone_err);
											}
										}
									});

							if (popupWindow != null) {
								if (!popupWindow.isShowing()) {
									// The popup is shown centred on the decor view and then made
									// focusable so the input can take text.
									popupWindow.showAtLocation(getWindow()
											.getDecorView(), Gravity.CENTER,
											0, 0);
									popupWindow.setFocusable(true);
								}
							}
						} catch (Exception e) {
						}
					}
				});

		contactList = (ListView) findViewById(R.id.contact_list);
		contactList.setDivider(getResources().getDrawable(
				R.drawable.list_divider));
		contactList.setDividerHeight((int) DisplayUtils.dpToPx(this, 1));
		contactList.setHeaderDividersEnabled(false);
		contactList.setFooterDividersEnabled(false);
		contactList.setVerticalScrollBarEnabled(false);
		adapter = new ContactAdapter();
		contactList.setAdapter(adapter);

		// 获取绑定列表
		if (watchUserId != null) {
			ApiRequests.sendWatchBindAppListRequest(
					UserManager.getInstance().mobile,
					UserManager.getInstance().userId, watchUserId,
					new AccountErrorListener() {
						@Override
						public void onEnd(Response response) {
							super.onEnd(response);
						}

						@Override
						public void onFailure(HttpException error,
								Response response) {
							super.onFailure(error, response);
						}

						@Override
						public void onStart(
								AbstractRequest httpRequest) {
							super.onStart(httpRequest);
						}

						@Override
						public void onSuccess(Object t, Response response) {
							WatchBindAppListRsp bindList = (WatchBindAppListRsp) t;
							if (bindList != null
									&& bindList.getResult() > 0) {
								boolean isSelected = false;

								// 获取到绑定列表
								List<Integer> list = new ArrayList<Integer>();
								// Collects the app user ids already bound to the watch.
								for (WatchBindAppListRsp.WatchAppInfo uInfo : bindList
										.getBindList()) {
									list.add(uInfo.app_userid);
								}

								// 本地朋友列表与绑定列表
								List<FriendItem> listO = null;

								// If the bind list is empty, listO stays null and friendItems is
								// left untouched. Otherwise every mobile friend becomes a row. For
								// example, bound ids [12, 30] and friends 12 and 15 give row 12
								// marked bound and row 15 with a bind button.
								if (list.size() > 0) {
									isSelected = true;
									listO = new ArrayList<FriendItem>();
									for (ChatFriend temp : ChatManager
											.getInstance().mobileFriends) {
										listO.add(new FriendItem(temp));
									}
									for (int i = 0; i < listO.size(); i++) {
										for (int ii = 0; ii < list.size(); ii++) {
											// Integer.equals against the friend's id; the inner
											// loop stops at the first match.
											if (list.get(ii).equals(
													listO.get(i).friend
															.getUserId())) {
												listO.get(i).selected = isSelected;
												break;
											}
										}
									}

								}

								if (listO != null) {
									if (friendItems == null) {
										friendItems = new ArrayList<FriendItem>();
									}
									// The list is cleared and refilled in place, because the
									// adapter reads this same field.
									friendItems.clear();
									friendItems.addAll(listO);
									adapter.notifyDataSetChanged();
								}

							}
							super.onSuccess(bindList, response);
						}
					});
		}
	} // onCreate

	private final class ContactAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero rows until the bind list has loaded.
			return friendItems == null ? 0 : friendItems.size();
		}

		@Override
		public Object getItem(int position) {
			return friendItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view carries its holder as the tag set in the ViewHolder constructor.
			ViewHolder vh = convertView == null ? new ViewHolder()
					: (ViewHolder) convertView.getTag();
			// The holder's item is reassigned on every bind, so the click handler acts on
			// whichever friend the row currently shows.
			vh.item = friendItems.get(position);// 对于Adapter来说，可以先set/update数据，再创建View再显示
			// With no icon URL, the default head image is shown.
			if (!CommonUtils2.isNullOrEmpty(vh.item.friend.getIconUrl())) {
				ImageLoader.getInstance().displayImage(
						vh.item.friend.getIconUrl(), vh.iconView,
						HeadImageOptions.getDefaultOptions());
			} else {
				vh.iconView.setImageResource(R.drawable.default_head);
			}
			vh.nameView.setText(vh.item.friend.getShowName());

			// Bound rows show "binded" with a disabled button. The row is re-enabled whenever
			// selected is false, since views are recycled.
			if (vh.item.selected) {
				vh.bindButton.setEnabled(false);
				vh.bindButton.setText(R.string.binded);
			} else {
				vh.bindButton.setEnabled(true);
				String text = getResources().getString(R.string.bind);
				vh.bindButton.setText(text);
			}
			return vh.rootView;
		}
	}

	private final class ViewHolder {
		ImageView iconView;
		FriendItem item;
		TextView nameView;
		Button bindButton;
		/**
		 * Inflated in the field initializer, so rootView exists before the constructor tags it and
		 * looks up its children.
		 */
		View rootView = View.inflate(WatchBindToContactActivity.this,
				R.layout.listitem_bind_to_contact, null);

		public ViewHolder() {
			rootView.setTag(this);
			iconView = (ImageView) rootView.findViewById(R.id.iv_icon);
			nameView = (TextView) rootView.findViewById(R.id.tv_mark_name);
			bindButton = (Button) rootView.findViewById(R.id.btn_bind);
			bindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String phone = UserManager.getInstance().mobile;
					Integer userId = UserManager.getInstance().userId;
					if (bindRequest != null) {
						bindRequest.cancel();
					}
					// A null phone number is sent as an empty string; otherwise it is trimmed.
					String bindPhone = item.friend.getPhoneNumber();
					if (bindPhone != null) {
						bindPhone = bindPhone.trim();
					} else {
						bindPhone = "";
					}
					// 发送绑定请求
					bindRequest = ApiRequests.sendBindWatchQuickRequest(phone,
							userId, watchUserId, bindPhone,
							item.friend.getUserId(), item.friend.getNicName(),
							new BindResponseCallback(item));
				}
			});
		}
	}// ViewHolder

	@Override
	protected void onDestroy() {
		// The pending bind is cancelled and the listener removed before the base teardown.
		if (bindRequest != null) {
			bindRequest.cancel();
		}
		PackageListenerRegistry.getInstance().removeListener(this);
		super.onDestroy();
	} // onDestroy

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
		// Saved under the same key that initData reads back.
		outState.putInt("watch_userid", watchUserId);
		super.onSaveInstanceState(outState);
	}
}
