/*
 * Lets the user look up another account by phone number or numeric id and send it a friend
 * request, either for the logged-in user or on behalf of another account such as a watch. onCreate
 * wires up the search field, a title-bar button that switches between cancel and search, and a
 * list backed by the friends list through FriendSearchAdapter. A search clears the list, sends a
 * request through WatchChatRequests and shows a progress dialog. Replies arrive later in
 * onPackageReceived, which the activity receives because it registers in onCreate and unregisters
 * in onDestroy. Each result row opens a popup, and its confirm button sends the add request whose
 * reply ends the progress dialog.
 */
package com.evletix.fwatch.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.PinyinUtils;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements PackageListener {
	private ListView listView = null;
	EditText searchInput = null;
	/**
	 * Search results shown by the adapter; cleared before each search and filled from
	 * onPackageReceived, newest at index 0.
	 */
	List<ChatFriend> friends = null;
	FriendSearchAdapter adapter = null;
	/**
	 * Read from the "user_id" extra in onCreate, defaulting to 0; a positive value enables the
	 * create-contact entry and the check against that watch's own number.
	 */
	int watchUserId;

	/**
	 * Account the friend is added for, set by loadUserId; comparing it with the logged-in user's
	 * id chooses between a direct request and one sent on behalf of that account.
	 */
	int userId = 0;
	/**
	 * validateInput, dialogView and popupWindow are rebuilt on every add-button press; the reply
	 * handlers for 2041 and 2016 dismiss whichever popup is current.
	 */
	EditText validateInput = null;
	private View dialogView = null;
	TextView actionButton = null;
	/**
	 * Hands the typed number to CreateContactActivity; shown after a search only when watchUserId
	 * is positive, and hidden whenever the field is emptied.
	 */
	View createContactLayout;

	PopupWindow popupWindow = null;

	/**
	 * Takes "user_id" from the intent extras when there are any, otherwise from the saved state,
	 * falling back to the logged-in user's id when the key is missing or neither bundle exists.
	 * Because extras win, a value saved in onSaveInstanceState is only read back when the intent
	 * carried no extras. Any exception leaves userId at 0.
	 */
	private void loadUserId(Bundle savedInstanceState) {
		try {
			Bundle b = null;
			Intent i = getIntent();
			b = i.getExtras();
			if (b != null) {
			} else {
				b = savedInstanceState;
			}
			if (b != null) {
				userId = b.getInt("user_id",
						UserManager.getInstance().userId);
			} else {
				userId = UserManager.getInstance().userId;
			}
		} catch (Exception e) {
			userId = 0;
		}

	}

	/**
	 * Called for every package delivered through PackageListenerRegistry; only trade codes 2050,
	 * 2041 and 2016 are handled and others fall through. Each handled code hides the progress
	 * dialog shown when its request was sent. The whole switch is wrapped, so a failed cast or a
	 * null field is only printed.
	 */
	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage pack) {
		try {
			switch (pack.mTradeCode) {
			case 2050:
				WatchChatNetBaseStruct.SearchFriendRecv recv = (WatchChatNetBaseStruct.SearchFriendRecv) pack;
				hideProgressDialog();
				// A successful search prepends one ChatFriend built from the reply fields, so the
				// newest hit is listed first.
				if (recv.result == 0) {
					if (watchUserId > 0) {
						createContactLayout.setVisibility(View.VISIBLE);
					} else {
						createContactLayout.setVisibility(View.GONE);
					}
					ChatFriend f = new ChatFriend();
					f.setNicName(recv.nicname);
					f.setDeviceType(recv.friend_type);
					f.setUserId(recv.userid);
					f.setIconUrl(recv.url);
					friends.add(0, f);
					adapter.notifyDataSetChanged();
				}
				// Result 4000 adds no row but still offers the create-contact entry when
				// watchUserId is positive.
				if (((WatchChatNetBaseStruct.SearchFriendRecv) pack).result == 4000) {
					if (watchUserId > 0) {
						createContactLayout.setVisibility(View.VISIBLE);
					}
				}
				break;
			case 2041:
				WatchChatNetBaseStruct.AddFriendRecv r = (WatchChatNetBaseStruct.AddFriendRecv) pack;
				hideProgressDialog();
				// Only a zero result closes the popup and shows the success toast; any other
				// result just ends the progress dialog.
				if (r.result == 0) {
					popupWindow.dismiss();
					showToast(R.string.verify_success);
				}
				break;
			case 2016:
				WatchChatNetBaseStruct.AddFriendForWatchRecv arr = (WatchChatNetBaseStruct.AddFriendForWatchRecv) pack;
				hideProgressDialog();
				if (arr.result == 0) {
					popupWindow.dismiss();
					showToast(R.string.verify_success);
				}
				break;

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Presents friends as rows; getItemId is the position itself, so ids shift whenever a result
	 * is inserted at the front.
	 */
	public final class FriendSearchAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return friends.size();
		}

		@Override
		public final Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			final ChatFriend friend = friends.get(position);
			View view = convertView;
			// Row views are reused through convertView, so every field below is set again for each
			// position.
			if (view == null) {
				view = LayoutInflater.from(getApplicationContext()).inflate(
						R.layout.friend_search_result_item, null);
			}
			CircleImageView icon = (CircleImageView) view
					.findViewById(R.id.friend_icon);
			ImageLoader.getInstance().displayImage(
					friend.getIconUrl(),
					icon,
					HeadImageOptions.getDefaultOptions());

			TextView nicname = (TextView) view.findViewById(R.id.nicname);
			nicname.setText(friend.getNicName());

			TextView btnAdd = (TextView) view.findViewById(R.id.btn_add);

			// The trailing icon follows the device type; the final branch clears it so a reused
			// row does not keep the previous row's icon.
			if (friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
				nicname.setCompoundDrawablesWithIntrinsicBounds(
						0,
						0,
						R.drawable.ic_phone4,
						0);
			} else if (friend.getDeviceType() == ChatFriend.DEVICE_WACTH) {
				nicname.setCompoundDrawablesWithIntrinsicBounds(
						0,
						0,
						R.drawable.ic_watch4,
						0);
			} else if (friend.getDeviceType() == ChatFriend.DEVICE_MTK) {
				nicname.setCompoundDrawablesWithIntrinsicBounds(
						0,
						0,
						R.drawable.ic_mtk,
						0);
			} else if (friend.getDeviceType() == ChatFriend.DEVICE_TOY) {
				nicname.setCompoundDrawablesWithIntrinsicBounds(
						0,
						0,
						R.drawable.ic_toy,
						0);
			} else {
				nicname.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			// A new listener is made on every bind and captures this row's friend, so a reused
			// button always acts on the row it currently shows.
			OnClickListener addClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					String targetUserId = searchInput.getText()
							.toString();

					// Compares the search text with userId as a decimal string; e.g. userId 1024
					// with search text "1024" shows add_tip instead of the dialog.
					if (("" + userId).equals(targetUserId)) {
						showToast(R.string.add_tip);
					} else {
						try {
							dialogView = getLayoutInflater().inflate(
									R.layout.dialog_add_contact,
									null);
							validateInput = (EditText) dialogView
									.findViewById(R.id.valitate);
							validateInput.addTextChangedListener(new LengthLimitWatcher(
									validateInput,
									null,
									getResources().getInteger(
											R.integer.verify_message_limit)));
							// When acting for another account, its nickname is looked up in
							// ChatManager's otherFriends; for the logged-in user its own nickname
							// is used. It fills the default verification text after the i_am
							// prefix.
							String nickname = null;
							if (userId != UserManager.getInstance().userId) {
								for (ChatFriend item : ChatManager
										.getInstance().otherFriends) {
									if (item.getUserId() == userId) {
										nickname = item.getNicName().trim();
										break;
									}
								}
							} else {
								nickname = UserManager.getInstance().nickname;
							}

							validateInput.setText(getResources().getString(
									R.string.i_am)
									+ nickname);
							// Full-screen, focusable popup; outside touches do not close it, only
							// cancel, confirm or a successful reply.
							popupWindow = new PopupWindow(dialogView,
									LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT, true);
							popupWindow.setOutsideTouchable(false);
							dialogView.setFocusableInTouchMode(true);
							dialogView.findViewById(R.id.btn_cancel)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (popupWindow != null) {
										popupWindow.dismiss();
									}
								}
							});
							dialogView.findViewById(R.id.btn_confirm)
									.setOnClickListener(new OnClickListener() {
										@Override
										public void onClick(View v) {
											int controlId = UserManager.getInstance().userId;
											boolean result = false;
											String verityInfo = validateInput
													.getText().toString();

											// controlId equal to userId means the user adds a
											// friend for itself: the duplicate check uses
											// ChatManager and addAppPhoneFriend is sent. Otherwise
											// the request is made for account userId, checked
											// against FriendListCache and sent with
											// controlWatchAddAppFriend carrying both ids.
											if (controlId == userId) {
												if (ChatManager.getInstance()
														.getFriendByUserId(
																friend.getUserId()) != null) {
													showToast(R.string.had_friend);
													if (popupWindow != null) {
														popupWindow.dismiss();
													}
													return;
												}

												// Pinyin initials of the requesting side's nickname
												// and of the found friend's nickname go with the
												// request as gpName and mbName.
												String gpName = PinyinUtils
														.getPinyinInitial(UserManager
																.getInstance().nickname);
												String mbName = PinyinUtils
														.getPinyinInitial(friend
																.getNicName());
												result = WatchChatRequests.addAppPhoneFriend(
														userId,
														friend.getUserId(),
														verityInfo,
														gpName,
														mbName);
											} else {
												if (FriendListCache
														.getInstance()
														.getFriend(
																userId,
																friend.getUserId()) != null) {
													showToast(R.string.had_friend);
													if (popupWindow != null) {
														popupWindow.dismiss();
													}
													return;
												}
												String gpName = ChatManager
														.getInstance()
														.getFriendByUserId(
																userId)
														.getNicName();
												gpName = PinyinUtils
														.getPinyinInitial(gpName);
												String mbName = PinyinUtils
														.getPinyinInitial(friend
																.getNicName());
												result = WatchChatRequests.controlWatchAddAppFriend(
														controlId,
														userId,
														friend.getUserId(),
														null,
														null,
														verityInfo,
														gpName,
														mbName);
											}
											// The progress dialog appears only when the request
											// was sent; the popup closes either way, and the reply
											// in onPackageReceived hides the dialog.
											if (result) {
												showProgressDialog(true);
											}

											if (popupWindow != null) {
												popupWindow.dismiss();
											}
										}

									});
							if (popupWindow != null
									&& !popupWindow.isShowing()) {
								popupWindow.showAtLocation(getWindow()
										.getDecorView(), Gravity.CENTER, 0, 0);
								popupWindow.setFocusable(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
							showToast(R.string.operation_fail);
						}
					}

				}
			};
			btnAdd.setOnClickListener(addClickListener);
			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// Reads the same "user_id" extra that loadUserId reads into userId, but defaults to 0
			// rather than to the logged-in id.
			watchUserId = intent.getIntExtra("user_id", 0);
		}
		TitleBar title = setTitleBar().setLeftVisible(true);
		View v = title.addMiddleView(R.layout.layout_search_app);
		searchInput = (EditText) v.findViewById(R.id.edit_search);
		searchInput.setHint(R.string.input_friend_phone);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The text watcher below is wrapped in InputFilterWatcher and LengthLimitWatcher; its
		// afterTextChanged keeps actionButton in step with the field's content.
		searchInput.addTextChangedListener(new LengthLimitWatcher(searchInput,
                new InputFilterWatcher(searchInput, new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        // An empty field turns the button back into cancel and hides the
                        // create-contact entry; any text turns it into search with a fresh click
                        // listener.
                        if (TextUtils.isEmpty(searchInput.getText())) {
                            actionButton.setText(getResources().getString(
                                    R.string.cancel));
                            createContactLayout.setVisibility(View.GONE);
                            actionButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });

                        } else {

                            actionButton.setText(getResources().getString(
                                    R.string.tv_search));
                            actionButton.setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    String mobile = searchInput.getText().toString();
                                    if (TextUtils.isEmpty(mobile)) {
                                        showToast(R.string.number_null_tip);
                                    } else {
                                        // Old results are cleared before the request so only the
                                        // new reply is listed.
                                        friends.clear();
                                        adapter.notifyDataSetChanged();
                                        boolean result = false;
                                        // Input longer than watch_id_limit is treated as a phone
                                        // number and sent as a string with id 0; shorter input is
                                        // parsed to an int and sent as an id. With a limit of 8,
                                        // for instance, "13800138000" takes the phone path and
                                        // "12345" is sent as id 12345.
                                        int uid = UserManager.getInstance().userId;
                                        // if search user is phone
                                        if (mobile.length() > getResources().getInteger(
                                                R.integer.watch_id_limit)) {
                                            // Searching for one's own number, or for the current
                                            // watch's own number, stops with a toast and sends
                                            // nothing.
                                            if (mobile.equals(UserManager
                                                    .getInstance().mobile)) {
                                                showToast(R.string.add_tip);
                                                return;
                                            } else {
                                                if (watchUserId > 0
                                                        && mobile.equals(WatchManager
                                                        .getInstance()
                                                        .findWatch(
                                                                watchUserId)
                                                        .getWatchMobile())) {
                                                    showToast(R.string.had_friend);
                                                    return;
                                                }
                                                result = WatchChatRequests
                                                        .searchFriend(uid, 0, mobile);
                                            }

                                        } else {
                                            result = WatchChatRequests
                                                    .searchFriend(uid, Integer
                                                            .valueOf(mobile),
                                                            null);
                                        }
                                        if (result) {
                                            showProgressDialog();
                                        }
                                    }
                                }
                            });
                        }

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }
                }, 1), getResources().getInteger(
                R.integer.phone_number_limit) + 1));

		// Starts as cancel to match the empty field; afterTextChanged swaps its text and listener
		// from then on.
		View right = title.addRightView(R.layout.layout_btn_text);
		actionButton = (TextView) right.findViewById(R.id.btn_text);
		actionButton.setText(getResources().getString(R.string.cancel));

		actionButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		createContactLayout = this.findViewById(R.id.layout_create_contact);
		// Passes the typed number and watchUserId to CreateContactActivity and closes this screen.
		createContactLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddFriendActivity.this, CreateContactActivity.class);
				intent.putExtra("phone_number", searchInput.getText().toString());
				intent.putExtra("watch_userid", watchUserId);

				startActivity(intent);
				finish();
			}

		});

		listView = (ListView) findViewById(R.id.listview_soft);

		// friends and adapter must exist before any reply or search uses them; userId is loaded
		// here and again in onRestoreInstanceState.
		friends = new ArrayList<ChatFriend>();
		adapter = new FriendSearchAdapter();
		listView.setAdapter(adapter);
		loadUserId(savedInstanceState);

		// Enter, on key release, repeats the search behind the search button. Returning false in
		// every case leaves the key event to the default handling.
		searchInput.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 修改回车键功能
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {

					String mobile = searchInput.getText().toString();
					if (TextUtils.isEmpty(mobile)) {
						showToast(R.string.number_null_tip);
					} else {
						friends.clear();
						adapter.notifyDataSetChanged();
						boolean result = false;
						int uid = UserManager.getInstance().userId;
						// if search user is phone
						if (mobile.length() > getResources().getInteger(R.integer.watch_id_limit)) {
							if (mobile.equals(UserManager.getInstance().mobile)) {
								showToast(R.string.add_tip);
								return false;
							} else {
								if (watchUserId > 0
										&& mobile.equals(WatchManager
												.getInstance()
												.findWatch(watchUserId)
												.getWatchMobile())) {
									showToast(R.string.had_friend);
									return false;
								}
								result = WatchChatRequests
										.searchFriend(uid, 0, mobile);
							}

						} else {
							result = WatchChatRequests
									.searchFriend(uid, Integer
											.valueOf(mobile),
											null);
						}
						if (result) {
							showProgressDialog();
						}
					}
				}
				return false;
			}
		});
		// From here the activity receives replies in onPackageReceived until onDestroy removes it.
		PackageListenerRegistry.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PackageListenerRegistry.getInstance().removeListener(this);
	}

	/**
	 * This layout must contain listview_soft and layout_create_contact, which onCreate looks up
	 * and uses straight away.
	 */
	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_app;
	}

	/**
	 * Reloads userId after a restore; intent extras still take precedence over the saved value.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		loadUserId(savedInstanceState);

	}

	/**
	 * Stores userId under the key loadUserId reads, for use when the intent has no extras.
	 */
	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("user_id", userId);
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

}
