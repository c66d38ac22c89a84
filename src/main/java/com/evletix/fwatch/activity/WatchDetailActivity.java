/*
 * Shows one watch's details and the app accounts bound to it, and lets the user open the watch's
 * settings, open quick binding, or unbind the watch. onCreate settles on a watch user id, builds
 * the views, and loads the last cached bound-app list from preferences. It then draws whatever
 * record WatchManager already holds and asks the server for a fresh bind list and fresh watch
 * info; onResume repeats both requests. A watch-info success re-reads the record through
 * WatchManager.findWatch. A bind-list success replaces bindApps in place, re-caches it and redraws
 * GuardianAdapter. A confirmed unbind posts an encrypted request and, on success, clears the
 * watch's friend, chat and watch records, notifies LocationService and closes the screen.
 */
package com.evletix.fwatch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.WatchBindAppListRsp;
import com.evletix.fwatch.data.WatchBindAppListRsp.WatchAppInfo;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.UnbindWatchReq;
import com.evletix.fwatch.data.api.WatchInfoReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.ApiRequests;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchInfoCallback;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.talk.ChatDbManager;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendListCache;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.Logger;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.MyListView;
import com.evletix.fwatch.view.TitleBar;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/*
    * 手表详细信息
     */
public class WatchDetailActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = WatchDetailActivity.class.getSimpleName();
	private TitleBar titleBar;
	private TextView phoneView; // 手表电话
	private CircleImageView headView; // 头像
	private TextView markNameView; // 名字
	private TextView watchIdView; // 手表ID

	private TextView sexView;
	private TextView ageView;
	private TextView freeSpaceView;
	private TextView heightView;
	private TextView weightView;
	private TextView stepLengthView;

	private TextView bindToFriendView;// 快速绑定
	private TextView releaseBindView;// 解除绑定

	private MyListView guardianList; // 监护人列表
	private GuardianAdapter adapter;

	/**
	 * Record last found by refreshWatchInfo; every button handler checks it for null, so the
	 * buttons do nothing until a record for watchUserId exists.
	 */
	WatchInfoRsp watchInfo;
	/**
	 * Key for both requests, for the cache preference name "applist"+watchUserId and for saved
	 * state.
	 */
	Integer watchUserId;
    /**
     * Backing list of GuardianAdapter; it is cleared and refilled in place, never replaced, so the
     * adapter keeps seeing the same list.
     */
    ArrayList<WatchAppInfo> bindApps = new ArrayList<WatchAppInfo>();

    /**
     * Fallback order: beizhu, then nickname, then app_userid as text; e.g. empty beizhu and
     * nickname "Tom" gives "Tom", and both empty with app_userid 57 gives "57".
     */
    public static String getDisplayName(WatchAppInfo app) {
        // 优先使用beizhu字段，依次降级到nickname,app_userid
        String ret = app.beizhu;
        if (CommonUtils2.isNullOrEmpty(ret)) {
            ret = app.nickname;
            if (CommonUtils2.isNullOrEmpty(ret)) {
                ret = app.app_userid.toString();
            }
        }
        return ret;
    }

	/**
	 * Only a non-null bundle changes watchUserId; Bundle.getInt returns 0 when the key is absent,
	 * so a restored id is never null.
	 */
	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState
					.getInt("watch_userid");
		}
		Logger.logInfo(TAG, "initData():watch_userid=" + watchUserId);
	}

	/**
	 * Sends a POST with headers from AesUtil.buildEncryptHeaders and a WatchInfoReq wrapped in
	 * SessionKeyJsonBody; with no id set, nothing is sent.
	 */
	private void fetchWatchInfo() {
		if (watchUserId != null) {
			WatchManager watchManager = WatchManager.getInstance();
			// Success does not read the response here; refreshWatchInfo re-reads the record from
			// WatchManager by id.
			ResultListener resultListener = new ResultListener() {
						@Override
						public void onSuccess(Object data) {
							refreshWatchInfo();
						}

						@Override
						public void onFailure(String message) {
							showToast(R.string.get_watch_message_fail);
						}
					};
			UserManager userManager = UserManager.getInstance();
			String mobile = userManager.mobile;
			Integer userId = userManager.userId;
			// 取消上一次未完成的请求
			if (watchManager.watchInfoCall != null) {
				watchManager.watchInfoCall.cancel();
			}
			WatchInfoCallback callback = new WatchInfoCallback(watchManager,
					watchUserId, resultListener);
			String token = UserManager.getInstance().token;
			String url = ServerConfig.getWatchDevInfoUrl;
			TypedJsonRequest<WatchInfoRsp> request = new TypedJsonRequest<WatchInfoRsp>(
					url, WatchInfoRsp.class).setMethod(HttpMethods.Post)
					.setHeaders(AesUtil.buildEncryptHeaders())
					.setHttpBody(new SessionKeyJsonBody(new WatchInfoReq(mobile,
							userId, token, watchUserId)))
					.setHttpListener(callback);
			LiteHttpHolder.getClient().executeAsync(request);
			// Stored after sending so the next call can cancel it.
			watchManager.watchInfoCall = request;
		}
	}

    /**
     * Bind-list request; unlike fetchWatchInfo nothing is cancelled, so overlapping calls each
     * replace the list when they finish.
     */
    private void fetchBindApps() {
        if (watchUserId != null) {
            ApiRequests.sendWatchBindAppListRequest(
                    UserManager.getInstance().mobile,
                    UserManager.getInstance().userId, watchUserId,
                    new AccountErrorListener() {
                        // onStart, onEnd and onFailure add nothing beyond the base listener; a
                        // failure leaves the list and the cache as they were.
                        @Override // 绑定列表 保存
                        public void onStart(AbstractRequest request) {
                            super.onStart(request);
                        }

                        @Override
                        public void onEnd(Response response) {
                            super.onEnd(response);
                        }

                        @Override
                        public void onFailure(HttpException ex, Response response) {
                            super.onFailure(ex, response);
                        }

                        @Override
                        public void onSuccess(Object data, Response response) {
                            WatchBindAppListRsp rsp = (WatchBindAppListRsp) data;
                            // Only a positive result updates anything; a null or non-positive
                            // reply keeps the shown list and the stored cache.
                            if (rsp != null && rsp.getResult() > 0) {
                                // Cleared first so repeated responses don't pile up duplicates; an
                                // empty server list leaves bindApps empty and caches that empty
                                // list.
                                bindApps.clear();
                                ArrayList<WatchAppInfo> sorted = rsp.getBindList();
                                for (WatchAppInfo appInfo : sorted) {
                                    Logger.logInfo("appbindlist", "app"
                                            + appInfo.app_userid);
                                    Logger.logInfo("appbindlist", "app"
                                            + appInfo.app_mobile);
                                    Logger.logInfo("appbindlist", "app"
                                            + appInfo.nickname);
                                    Logger.logInfo("appbindlist", "app"
                                            + appInfo.head_url);
                                    bindApps.add(appInfo);
                                }

                                // 序列化后保存到本地缓存
                                Context ctx = FWApplication.getAppContext();
                                if (ctx != null && bindApps != null) {
                                    try {
                                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                                        ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
                                        objectStream.writeObject(bindApps);
                                        String strList = new String(Base64.encode(
                                                byteStream.toByteArray(), Base64.DEFAULT));
                                        objectStream.close();
                                        PreferenceHelper.getInstance(ctx, "applist" + watchUserId)
                                                .putString("applist", strList);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Redraws the rows from the refilled bindApps.
                                adapter.notifyDataSetChanged();
                            }
                            super.onSuccess(rsp, response);
                        }
                    });
        }
    }
	
	/**
	 * Works only from WatchManager's record, so it can show cached data before any reply. Each
	 * field is written only when present, so a missing value leaves the view's earlier or default
	 * text.
	 */
	private void refreshWatchInfo() { // 显示手表信息
		watchInfo = WatchManager.getInstance().findWatch(watchUserId);
		if (watchInfo != null) {
			if (!CommonUtils2.isNullOrEmpty(watchInfo.getHeadUrl())) { // 头像
				ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), headView,
						HeadImageOptions.getDefaultOptions());
			}
			if (!CommonUtils2.isNullOrEmpty(watchInfo.getName())) {
				markNameView.setText(watchInfo.getName());
			}
			// The watch id line is written only when getUserId() is present.
			if (watchInfo.getUserId() != null) {
				watchIdView.setText(getResources().getString(R.string.watch_id_)
						+ watchInfo.getUserId()); // 手表ID
			}

			if (watchInfo.getSex() != null) { // 性别
				String[] sexs = getResources().getStringArray(R.array.spinner_sex);
				// Sex 0 shows the first spinner_sex entry, 1 the second, and any other value such
				// as 2 shows the unknow string.
				if (watchInfo.getSex() == 0) {
					sexView.setText(sexs[0]);
				} else if (watchInfo.getSex() == 1) {
					sexView.setText(sexs[1]);
				} else {
					sexView.setText(R.string.unknow);
				}
			}

			if (watchInfo.getAge() != null) {
				// Age is followed by the year string, e.g. 8 becomes "8" plus that text.
				ageView.setText(watchInfo.getAge()
						+ getResources().getString(R.string.year)); // 年
			}
			if (!CommonUtils2.isNullOrEmpty(watchInfo.getStrFree_space())) {
				freeSpaceView.setText(watchInfo.getStrFree_space()); // 内存空间
			}
			if (!CommonUtils2.isNullOrEmpty(watchInfo.getWatchMobile())) {
				phoneView.setText(watchInfo.getWatchMobile()); // 手机号码
			}
			if (watchInfo.getStature() != null) {
				heightView.setText(String.valueOf(watchInfo.getStature())); // 身高
			}
			if (watchInfo.getWeight() != null) {
				weightView.setText(String.valueOf(watchInfo.getWeight())); // 体重
			}
			if (watchInfo.getStep() != null) {
				stepLengthView.setText(String.valueOf(watchInfo.getStep())); // 步长
			}
		}
	}

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_detail;
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_text:
			if (watchInfo != null) { // 手表设置
				Intent intent = new Intent(this, WatchSettingsActivity.class);
				intent.putExtra("watch_userid", watchInfo.getUserId());
				startActivity(intent);
			}
			break;
		case R.id.release_bind: // 解除绑定
			// Opens a confirmation dialog; the request is only sent from its confirm listener. The
			// dialog message is built at click time from cancel_bind, the watch's display name and
			// cancel_listen.
			showDialog(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.logInfo(TAG, "解除绑定");
					hideDialog();
					if (watchInfo != null) {
						final String mobile = UserManager.getInstance().mobile;
						final Integer userId = UserManager.getInstance().userId;
						// This local shadows the field; the unbind request uses the record's id.
						final Integer watchUserId = watchInfo.getUserId();
						// The progress dialog is shown on start and hidden on end, on failure and
						// on success.
						AccountErrorListener listener = new AccountErrorListener() {
							@Override // 解除绑定，移除好友，通知服务解除监护
							public void onStart(AbstractRequest request) {
								showProgressDialog();
								super.onStart(request);
							}

							@Override
							public void onEnd(Response response) {
								hideProgressDialog();
								super.onEnd(response);
							}

							@Override
							public void onFailure(HttpException ex,
									Response response) {
								hideProgressDialog();
								showToast(R.string.cancel_bind_fail);
								super.onFailure(ex, response);
							}

							@Override
							public void onSuccess(Object data, Response response) {
								BaseRsp rsp = (BaseRsp) data;
								hideProgressDialog();
								// A success runs these steps in order: toast, drop the friend from
								// FriendListCache and ChatManager, drop the watch from
								// WatchManager.watches, notify LocationService, delete chat data,
								// finish.
								if (rsp != null && rsp.getResult() > 0) {
									showToast(R.string.cancel_bind_success);
									// 移除好友列表记录
									int friendUserId = watchInfo
											.getUserId();
									FriendListCache.getInstance()
											.removeFriendList(friendUserId);
									// 移除ChatManager中的好友
									ChatFriend removeFriend = ChatManager
											.getInstance().getFriendByUserId(
													friendUserId);
									if (removeFriend != null) {
										ChatManager.getInstance().removeFriend(
												removeFriend);
									}
									// 移除手表信息
									WatchManager watchManager = WatchManager.getInstance();
									Integer removeUserId = watchInfo.getUserId();
									if (watchManager.watches != null) {
										// Removes only the first watch whose id equals
										// removeUserId; the break stops the loop right after
										// remove shifts the later indexes.
										for (int i = 0; i < watchManager.watches.size(); i++) {
											if (removeUserId.equals(watchManager.watches.get(i).getUserId())) {
												watchManager.watches.remove(i);
												break;
											}
										}
									}
									Integer watchuserid = watchInfo.getUserId();
									// The service is told only for a non-null, non-zero id, and
									// the extra carries the activity's watchUserId field.
									if (watchuserid != null
											&& !watchuserid.equals(0)) { // 通知服务，解除监护
										Intent intent = new Intent(
												getApplicationContext(),
												LocationService.class);
										intent.putExtra("mode", 4);
										intent.putExtra(
												"watchUserId",
												WatchDetailActivity.this.watchUserId);
										getApplicationContext().startService(
												intent);
									}

									// 删除聊天数据
									ChatDbManager dbManager = ChatManager
											.getInstance().dbManager;
									// Chat records are removed before finish, so the screen closes
									// only after local cleanup has been requested.
									dbManager.deleteGroup(friendUserId, -1);
									dbManager.deleteUserData(friendUserId);
									finish();
								} else {
									// Wi-Fi-only mode appends the whole response text, or "null";
									// otherwise the server's errMsg is appended in brackets when
									// present, else the plain failure text is shown.
									if (AppState.isWifiOnly()) {
										showToast(getResources().getString(
												R.string.cancel_bind_fail)
												+ (rsp != null ? rsp.toString()
														: "null"));
									} else {
										if (rsp != null
												&& !CommonUtils2
														.isNullOrEmpty(rsp
																.getErrMsg())) {
											showToast(getResources()
													.getString(
															R.string.cancel_bind_fail)
													+ "[" + rsp.getErrMsg()
													+ "]");
										} else {
											showToast(R.string.cancel_bind_fail);
										}
									}
								}
								super.onSuccess(rsp, response);
							}
						};
						String token = UserManager.getInstance().token;
						String url = ServerConfig.unbindWatchUrl;
						TypedJsonRequest<BaseRsp> request = new TypedJsonRequest<BaseRsp>(
								url, BaseRsp.class).setMethod(HttpMethods.Post)
								.setHeaders(AesUtil.buildEncryptHeaders())
								.setHttpBody(new SessionKeyJsonBody(new UnbindWatchReq(
										mobile, userId, token, watchUserId)))
								.setHttpListener(listener);
						LiteHttpHolder.getClient().executeAsync(request);
					}
				}
			},
			getResources().getString(R.string.cancel_bind)	+ WatchManager.getInstance().getDisplayName(watchUserId)	+ getResources()
							.getString(R.string.cancel_listen));
			break;
		case R.id.bind_to_friend: // 快速绑定
			if (watchInfo != null) {
				Intent intent = new Intent(this, WatchBindToContactActivity.class);
				intent.putExtra("watch_userid",
						watchInfo.getUserId());
				Logger.logInfo("watch_userid", "快速绑定"+ watchInfo.getUserId());
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData(savedInstanceState);
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // The intent extra, when an intent is present, replaces whatever initData restored; a
            // missing extra yields 0, not null, so the later fetches still run.
            watchUserId = mIntent.getIntExtra("watch_userid", 0);
        }
        // The title bar's right button has id btn_text and leads to the settings case in onClick.
        titleBar = setTitleBar(R.string.watch_detial); // 手表详情
        View rightView = titleBar.addRightView(R.layout.layout_btn_text);
        View textBtn = rightView.findViewById(R.id.btn_text);
        textBtn.setOnClickListener(this);

		phoneView = (TextView) findViewById(R.id.tv_watch_phone); // 手表电话

		headView = (CircleImageView) findViewById(R.id.iv_head); // 头像
		markNameView = (TextView) findViewById(R.id.tv_mark_name); // 名字
		watchIdView = (TextView) findViewById(R.id.tv_watch_id); // 手表ID
		sexView = (TextView) findViewById(R.id.tv_sex); // 性别
		ageView = (TextView) findViewById(R.id.tv_age); // 年龄
		freeSpaceView = (TextView) findViewById(R.id.tv_free_space); // 内存空间
		stepLengthView = (TextView) findViewById(R.id.tv_step_length); // 步长
		heightView = (TextView) findViewById(R.id.tv_height); // 身高
		weightView = (TextView) findViewById(R.id.tv_weight); // 体重

		bindToFriendView = (TextView) findViewById(R.id.bind_to_friend); // 通讯录关联
		releaseBindView = (TextView) findViewById(R.id.release_bind);  // 解除绑定
		bindToFriendView.setOnClickListener(this);
		releaseBindView.setOnClickListener(this);

		guardianList = (MyListView) findViewById(R.id.lv_guarlist);
		guardianList.setDivider(getResources().getDrawable(R.drawable.list_divider));
		// One-dp divider, converted to pixels for this screen's density.
		guardianList.setDividerHeight((int) DisplayUtils.dpToPx(this, 1.0F));
		guardianList.setHeaderDividersEnabled(false);
		guardianList.setFooterDividersEnabled(true);
		guardianList.setFocusable(false);

        // 读取本地缓存的监护人列表
        {
            // The cache is read before the adapter is attached, so the first draw already shows
            // the last saved guardians. An empty default means nothing was cached, and a read
            // error leaves the just-cleared list empty.
            Context ctx = FWApplication.getAppContext();
            if (null != ctx) {
                bindApps.clear();
                try {
                    String strList = PreferenceHelper.getInstance(ctx, "applist" + watchUserId)
                            .getString("applist", "");
                    Logger.logInfo(TAG, "strList: " + strList);
                    List<WatchAppInfo> cApps;
                    if (strList != null && !strList.equals("")) {
                        byte[] bytes = Base64.decode(strList.getBytes(), Base64.DEFAULT);
                        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                        ObjectInputStream objectStream = new ObjectInputStream(byteStream);
                        @SuppressWarnings("unchecked")
                        List<WatchAppInfo> readApps = (List<WatchAppInfo>) objectStream.readObject();
                        cApps = readApps;
                        objectStream.close();
                    } else {
                        cApps = null;
                    }
                    if (cApps != null) {
                        bindApps.addAll(cApps);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

		// Attached after the cache load; later bind-list replies refresh it through
		// notifyDataSetChanged.
		adapter = new GuardianAdapter();
		guardianList.setAdapter(adapter);
		// 显示监护列表，服务器更新信息

		refreshWatchInfo();
		// Both requests are sent here; onResume sends them again, and the repeat watch-info call
		// cancels this one if it is still pending.
		fetchBindApps();
		fetchWatchInfo();
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Logs the id before the saved bundle is re-applied; the restored value then replaces the
        // intent value before onResume sends its requests.
        Logger.logInfo(TAG, "onRestoreInstanceState():watch_userid="
                + watchUserId);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Each return to this screen, for example from settings or quick binding, refetches watch
        // info first, then the bind list.
        fetchWatchInfo();
        fetchBindApps();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.logInfo(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
        // Written under the same key initData reads.
        outState.putInt("watch_userid", watchUserId);
        super.onSaveInstanceState(outState);
    }

	/**
	 * Holds one row's child views so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView mobileView;
	}

	private final class GuardianAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero rows when the list is null.
			return bindApps == null ? 0 : bindApps.size();
		}

		@Override
		public Object getItem(int arg0) {
			return bindApps.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is just its position.
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and tagged with its holder only when no recycled view is
			// given; otherwise the stored holder is reused.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.listitem_guardian, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.tv_mark_name);
				holder.mobileView = (TextView) convertView.findViewById(R.id.tv_mobile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

            // Reset to the default icon first so a recycled row doesn't keep the previous
            // guardian's picture while the new one loads.
            holder.icon.setImageResource(R.drawable.ic_headuser);
            WatchAppInfo info = bindApps.get(position);
            if (CommonUtils2.isNullOrEmpty(bindApps.get(position).head_url) == false) {
                ImageLoader.getInstance().displayImage(info.head_url, holder.icon,
                        HeadImageOptions.getDefaultOptions());
            } else {
                holder.icon.setImageResource(R.drawable.ic_headuser); // 监护人头像
            }
            // Name follows getDisplayName's fallback and the second line shows the app account's
            // mobile number.
            holder.nameView.setText(getDisplayName(info));
            holder.mobileView.setText(info.app_mobile); // 监护人手机号
			return convertView;
		}
	}
}
