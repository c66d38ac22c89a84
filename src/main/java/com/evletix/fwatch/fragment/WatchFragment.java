/*
 * Shows the bound watches as a looping cover flow of avatars above a paged grid of per-watch
 * feature shortcuts, and keeps the selected watch's location line and badges current. onCreateView
 * builds the views, loads the bind list from the server and asks LocationService for every watch's
 * position. Results come back through the location broadcast, the reverse geocoder, the command
 * broadcast and socket packages from PackageListenerRegistry. The shared state is the selected
 * watchUserId, locationMap of last known positions and the friend flags, and the adapters read
 * these whenever they are notified. Selecting a cover changes watchUserId, writes it to
 * preferences and redraws the grid; onDestroyView removes the receivers and the package listener
 * again.
 */
package com.evletix.fwatch.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.lanrano.restylewatchaar.GiftUpActivity;
import com.viewpagerindicator.CirclePageIndicator;
import com.zbar.lib.WatchBindCaptureActivity;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.activity.ChatActivity;
import com.evletix.fwatch.activity.CourseActivity;
import com.evletix.fwatch.activity.HabitTaskActivity;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.activity.SoftStudyActivity;
import com.evletix.fwatch.activity.WatchContactsActivity;
import com.evletix.fwatch.activity.WatchDetailActivity;
import com.evletix.fwatch.activity.WatchListenActivity;
import com.evletix.fwatch.activity.WatchWifiActivity;
import com.evletix.fwatch.app.ResultListener;
import com.evletix.fwatch.data.BindConfirm;
import com.evletix.fwatch.data.BindWatchListRsp;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.data.api.BaseReq;
import com.evletix.fwatch.data.api.BindWatchListReq;
import com.evletix.fwatch.data.api.QueryConfirmRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.session.BindListCallback;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.socket.PackageListener;
import com.evletix.fwatch.socket.PackageListenerRegistry;
import com.evletix.fwatch.socket.WatchChatNetBaseStruct;
import com.evletix.fwatch.socket.WatchChatRequests;
import com.evletix.fwatch.talk.ChatFriend;
import com.evletix.fwatch.talk.ChatManager;
import com.evletix.fwatch.talk.FriendVerification;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.DisplayUtils;
import com.evletix.fwatch.util.PreferenceHelper;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TelephonyUtils;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.VpSwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PackageListener so that friend-confirmation and friend-list packages from the watch
 * socket can update the badges and the friend-update flag.
 */
public final class WatchFragment extends BaseFragment implements PackageListener {
	Context context;
	private LinearLayout bindLayout;
	private LinearLayout watchListLayout;
	private VpSwipeRefreshLayout refreshLayout;
	private View bindButton;
	/**
	 * Number of apps per grid page; with ten entries in appNames this gives two pages, holding six
	 * and then four (see AppGridAdapter.getCount).
	 */
	private final int pageSize = 6;
	/**
	 * Column count of each page grid, so a full page of six shows as two rows of three.
	 */
	private final int columnsMin = 3;
	private final int pageMargin = 2;
	private final int rowCount = 3;
	private FancyCoverFlow coverFlow;
	private TextView lbsInfoView;
	private LocationReceiver myLocationReceiver;
	private QuickBindReceiver quickBindReceiver;
	/**
	 * Position of the selected watch, taken from locationMap; the geocode callback uses it to tell
	 * a failed fix from a real one.
	 */
	private LatLng curMarker;
	/**
	 * User id of the watch selected in the cover flow; it stays null until a watch exists, and the
	 * app actions and the location and package callbacks all read it.
	 */
	Integer watchUserId;
	private String address;
	private GeocodeSearch geocodeSearch;
	/**
	 * Last known position per watch id. Null means the request is still pending, and LatLng(0,0)
	 * means LocationService reported a failure. requestLocations rebuilds the map each time it
	 * runs.
	 */
	private HashMap<Integer, LatLng> locationMap;
	WatchManager watchManager;
	/**
	 * One entry per feature, built in initViews in the same order as appNames, so the index
	 * page*pageSize+position maps a grid click to its entry.
	 */
	private List<AppEntry> appEntries = new ArrayList<AppEntry>();
	/**
	 * Watch count recorded when the fragment was created or last hidden. onVisible and
	 * updateWatchList compare the current count against it to decide whether to reload the list or
	 * refetch friends.
	 */
	private int lastWatchCount = 0;
	/**
	 * True while the selected watch has no ChatFriend entry and a friend list request has been
	 * sent. Chat and contacts are refused during that time, and a friend list package with result
	 * 1 clears the flag.
	 */
	boolean needFriendUpdate = false;

	/**
	 * appNames and appIcons are parallel arrays and must keep the same length and order; each name
	 * resource id also serves as the action key that initViews switches on.
	 */
	private int[] appNames = new int[] { R.string.contacts, R.string.lbs_tab_location, R.string.watch_talk,
			R.string.watch_phone, R.string.watch_course, R.string.watch_listen, R.string.rs_watch_praise, R.string.watch_study, R.string.watch_habit, R.string.wifi };
	private int[] appIcons = new int[] { R.drawable.ic_watch_friend, R.drawable.ic_watch_location,
			R.drawable.ic_watch_talk, R.drawable.ic_watch_phone, R.drawable.ic_watch_forbidden,
			R.drawable.ic_watch_listen, R.drawable.rs_watch_praise, R.drawable.ic_watch_study, R.drawable.ic_watch_habit, R.drawable.ic_watch_wifi };

	/**
	 * One PageGridView and one AppGridAdapter per page, at matching indexes; the pager shows these
	 * same view instances and never creates new ones.
	 */
	private ArrayList<PageGridView> pageGrids = new ArrayList<PageGridView>();
	private ArrayList<AppGridAdapter> pageAdapters = new ArrayList<AppGridAdapter>();

	public PagePagerAdapter pagerAdapter;
	private CoverFlowAdapter coverAdapter;
	/**
	 * Watch ids for which a friend confirmation package arrived; a true value keeps the contacts
	 * badge visible for that watch.
	 */
	private HashMap<Integer, Boolean> friendAddedMap;

	/**
	 * Wires the bind button and pull-to-refresh, builds the feature entries and page grids, and
	 * attaches the pager and cover flow adapters. onCreateView must set context, refreshLayout and
	 * watchManager before this runs.
	 */
	private void initViews(View v) {
		bindButton = v.findViewById(R.id.ic_watch_mbind);
		bindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// With more than four watches bound, another bind is refused with a toast; with
				// four or fewer the QR capture screen opens.
				if (watchManager.watches.size() > 4) {
					showToast(R.string.bind_full);
				} else {
					Intent intent = new Intent(context, WatchBindCaptureActivity.class);
					context.startActivity(intent);
				}
			}
		});
		refreshLayout.setColorSchemeResources(R.color.titlebg);
		refreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public final void onRefresh() {
				// A pull refresh reloads both the bind list and every watch's location;
				// updateWatchList stops the spinner once the list result is handled.
				loadBindWatchList();
				requestLocations();
			}
		});
		coverFlow = (FancyCoverFlow) v.findViewById(R.id.fancyCoverFlow);
		lbsInfoView = (TextView) v.findViewById(R.id.tv_lbs_info);
		lbsInfoView.setVisibility(View.GONE);
		ViewPager pager = (ViewPager) v.findViewById(R.id.viewPager);
		CirclePageIndicator indicator = (CirclePageIndicator) v.findViewById(R.id.indicator);
		lbsInfoView.setText(R.string.searching);
		appEntries.clear();
		for (int i = 0; i < appNames.length; i++) {
			AppEntry entry = new AppEntry(appIcons[i], appNames[i], new OnItemActionListener() {
				@Override
				public final void onAction(int id) {
					try {
						switch (id) {
						case R.string.watch_talk:
							// checkFriendBinding sets needFriendUpdate synchronously, so the test
							// right after it sees the state of the current watch; when no friend
							// entry exists, a friend list request is also sent and the user is
							// asked to wait.
							checkFriendBinding();
							if (needFriendUpdate) {
								showToast(R.string.w_update_friends);
							} else {
								Intent intent = new Intent(context, ChatActivity.class);
								intent.putExtra("user_id", watchUserId);
								startActivity(intent);
							}
							break;
						case R.string.rs_watch_praise:
							WatchManager watchManager = WatchManager.getInstance();
							WatchInfoRsp watchInfoRsp = watchManager.findWatch(watchUserId);
							// This feature opens only for watches whose company code equals this
							// literal, and every other value gets the not-supported toast. Here
							// the user ids are passed as strings, while the other screens receive
							// Integer extras.
							if (!watchInfoRsp.getCompany().equals("F020")) {
								showToast(R.string.rs_not_support_hint);
							} else {
								Intent intent = new Intent(context, GiftUpActivity.class);
								intent.putExtra("watchUserId", String.valueOf(watchUserId));
								intent.putExtra("watchNickName", watchInfoRsp.getShowName());
								intent.putExtra("appUserId", String.valueOf(UserManager.getInstance().userId.intValue()));
								startActivity(intent);
							}
							break;
						case R.string.lbs_tab_location:
							Intent intent = new Intent(context, LbsActivity.class);
							intent.putExtra("watch_userid", watchUserId);
							intent.putExtra("mode", 0);
							startActivity(intent);
							break;
						case R.string.watch_habit:
							intent = new Intent(context, HabitTaskActivity.class);
							intent.putExtra("watch_userid", watchUserId);
							startActivity(intent);
							break;
						case R.string.contacts:
							checkFriendBinding();
							if (needFriendUpdate) {
								showToast(R.string.w_update_friends);
							} else {
								// Refreshes the selected watch's chat list before the contacts
								// screen opens.
								ChatManager.getInstance().refreshChatList(watchUserId);
								intent = new Intent(context, WatchContactsActivity.class);
								intent.putExtra("watch_userid", watchUserId);
								startActivity(intent);
							}
							break;
						case R.string.watch_study:
							intent = new Intent(context, SoftStudyActivity.class);
							intent.putExtra("watch_userid", watchUserId);
							intent.putExtra("column_id", "local");
							intent.putExtra("column_name", getResources().getString(R.string.watch_study));
							startActivity(intent);
							break;
						case R.string.wifi:
							intent = new Intent(context, WatchWifiActivity.class);
							intent.putExtra("watchUserId", watchUserId);
							startActivity(intent);
							break;
						case R.string.watch_phone:
							WatchInfoRsp watch2 = WatchFragment.this.watchManager.findWatch(watchUserId);
							String watch_number = watch2.getWatchMobile();
							// An empty number and a number rejected by TelephonyUtils each get
							// their own toast; only a valid number starts ACTION_CALL, which
							// places the call directly.
							if (TextUtils.isEmpty(watch_number)) {
								showToast(R.string.watch_phone_null);
							} else if (!TelephonyUtils.isValidPhoneNumber(watch_number)) {
								showToast(R.string.watchphone_err);
							} else {
								Uri uri = Uri.parse("tel:" + watch_number);
								Intent it = new Intent(Intent.ACTION_CALL, uri);
								startActivity(it);
							}
							break;
						case R.string.watch_course:
							intent = new Intent(context, CourseActivity.class);
							intent.putExtra("watch_userid", watchUserId);
							startActivity(intent);
							break;
						case R.string.watch_listen:
							intent = new Intent(context, WatchListenActivity.class);
							WatchInfoRsp watch = WatchFragment.this.watchManager.findWatch(watchUserId);
							watch_number = watch.getWatchMobile();
							intent.putExtra("watch_number", watch_number);
							intent.putExtra("watchUserId", watchUserId);
							startActivity(intent);
							break;
						}
					} catch (Exception e) {
						// a failed action is silently skipped
					}
				}
			});
			appEntries.add(entry);
		}

		// The page count is length / pageSize + 1; with 10 apps and 6 per page, 10 / 6 + 1 = 2
		// pages.
		for (int i = 0; i < appNames.length / pageSize + 1; i++) {
			PageGridView gridView = new PageGridView(context);
			gridView.setNumColumns(columnsMin);
			AppGridAdapter pageAdapter = new AppGridAdapter(context, i);
			gridView.setAdapter(pageAdapter);
			// A transparent selector removes the default grid highlight on press.
			gridView.setSelector(new ColorDrawable(0));
			gridView.setVerticalSpacing((int) DisplayUtils.dpToPx(context, 25));

			pageGrids.add(gridView);
			pageAdapters.add(pageAdapter);
		}

		// The page indicator is shown only when there is more than one page.
		if (pageGrids.size() <= 1) {
			indicator.setVisibility(View.GONE);
		} else {
			indicator.setVisibility(View.VISIBLE);
		}

		pagerAdapter = new PagePagerAdapter();
		if (pager != null)

		{
			pager.setAdapter(pagerAdapter);
			indicator.setViewPager(pager);
		}
		indicator.setFillColor(getResources().getColor(R.color.titlebg));
		coverAdapter = new CoverFlowAdapter();
		coverAdapter.mContext = context;
		coverFlow.setAdapter(coverAdapter);
		// Negative spacing makes neighbouring covers overlap by 24dp.
		coverFlow.setSpacing(-(int) DisplayUtils.dpToPx(context, 24));
		coverFlow.setActionDistance((int) DisplayUtils.dpToPx(context, 200));
		coverFlow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}

	/**
	 * Resets locationMap with a null entry for each bound watch, which marks every watch as
	 * searching. It then asks LocationService for all of them in one intent with mode 0, and the
	 * answers arrive later through LocationReceiver. Replacing the map drops positions from any
	 * earlier round.
	 */
	final void requestLocations() {
		locationMap = new HashMap<Integer, LatLng>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < watchManager.getWatchCount(); i++) {
			ids.add(watchManager.getUserIdAt(i));
			locationMap.put(watchManager.getUserIdAt(i), null);
		}
		Intent serviceIntent = new Intent(context, LocationService.class);
		serviceIntent.putIntegerArrayListExtra("watchUserIds", ids);
		serviceIntent.putExtra("mode", 0);
		context.startService(serviceIntent);
	}

	/**
	 * Attaches the click, geocode and selection listeners. It must run after initViews, because it
	 * walks pageGrids and uses coverFlow and geocodeSearch.
	 */
	private void bindListeners() {
		bindLayout.findViewById(R.id.btn_bind_watch).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View view) {
				Intent intent = new Intent(context, WatchBindCaptureActivity.class);
				context.startActivity(intent);
			}
		});
		for (int i = 0; i < pageGrids.size(); i++) {
			// Copied to a final local so that each anonymous listener keeps its own page number.
			final int index = i;
			pageGrids.get(i).setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public final void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
					// A grid position is local to its page, so the page offset is added back;
					// position 2 on page 1 gives 1*6+2 = 8, the habit entry.
					AppEntry entry = appEntries.get(index * pageSize + position);
					if (entry.listener != null) {
						entry.listener.onAction(entry.nameRes);
					}
				}
			});
		}

		// Only reverse geocoding is used; the forward geocode callback does nothing.
		geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
			@Override
			public final void onGeocodeSearched(GeocodeResult result, int rCode) {
			}

			@Override
			public final void onRegeocodeSearched(RegeocodeResult result, int rCode) {
				RegeocodeAddress addr;
				if (result != null && result.getRegeocodeAddress() != null) {
					addr = result.getRegeocodeAddress();
					// The address text joins the city to the title of the first nearby POI; a
					// result with no POIs and no result at all each get their own message.
					if (addr != null && addr.getPois() != null && addr.getPois().size() > 0) {
						String city = addr.getCity();
						PoiItem poi = addr.getPois().get(0);
						String title = poi.getTitle();
						address = city + "·" + title;
					} else {
						address = getResources().getString(R.string.find_no_location);
					}
				} else {
					address = getResources().getString(R.string.find_no_result);
				}
				// Even when a result exists, a missing marker or a zero longitude shows the
				// failure text, matching the (0,0) value that LocationReceiver stores on failure.
				if (curMarker == null || curMarker.longitude == 0) {
					lbsInfoView.setText(R.string.location_fail);
				} else {
					lbsInfoView.setText(address);
				}
			}
		});
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// Runs on every cover change. It records the new selection, updates the location line
			// and moves padding positions of the looping flow to the matching real positions.
			@Override
			public final void onItemSelected(AdapterView<?> arg0, View cover, int position, long id) {
				WatchInfoRsp watch = (WatchInfoRsp) coverAdapter.getItem(position);
				watchUserId = watch.getUserId();
				// The selection is written both to WatchManager and to a preference file named
				// after the account's mobile number.
				if (watchUserId != null) {
					watchManager.currentUserId = watchUserId;
					PreferenceHelper.getInstance(FWApplication.getInstance(), "u" + UserManager.getInstance().mobile)
							.putInt("curr_user_id", watchUserId.intValue());
				}
				lbsInfoView.setText(R.string.searching);
				checkFriendBinding();
				curMarker = locationMap.get(watchUserId);

				// Null means the fix is still pending and (0,0) means it failed; only a real fix
				// starts an asynchronous reverse geocode within 200 m, and its answer arrives in
				// onRegeocodeSearched.
				if (curMarker == null) {
					lbsInfoView.setText(R.string.searching);
				} else if (curMarker.longitude == 0 && curMarker.latitude == 0) {
					lbsInfoView.setText(R.string.location_fail);
				} else {
					LatLonPoint latLonPoint = new LatLonPoint(curMarker.latitude, curMarker.longitude);
					RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
					geocodeSearch.getFromLocationAsyn(query);
				}
				// Wrap-around for the looping flow, where CoverFlowAdapter adds two padding covers
				// at each end. With 3 watches the count is 7, and positions 0..6 show watches
				// 1,2,0,1,2,0,1. Position 0 jumps to 7-4 = 3, position 1 to 7-3 = 4, and positions
				// 5 and 6 to 2 and 3; in each case the target is the real copy of the same watch.
				int count = coverAdapter.getCount();
				if (count >= 3) {
					if (position == 0) {
						position = count - 2 - 2;
					} else if (position < 2) {
						position = (count - 2) - 1;
					} else if (position >= (count - 2)) {
						position = position - (count - 2) + 2;
					}
				}
				coverFlow.setSelectedPosition(position);
				coverFlow.setSelection(position);
				// Redraws the grid pages so the badges reflect the newly selected watch.
				pagerAdapter.notifyDataSetChanged();
				loadOnce();
				// The covers are redrawn again only when the watch has no head image URL.
				if (watch == null || CommonUtils2.isNullOrEmpty(watch.getHeadUrl())) {
					coverAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public final void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only a tap on the currently selected cover opens the watch details; a tap on any
				// other cover does nothing here.
				int selPos = coverFlow.getSelectedItemPosition();
				if (position == selPos) {
					Intent intent = new Intent(context, WatchDetailActivity.class);
					intent.putExtra("watch_userid", watchUserId);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Sets needFriendUpdate according to whether ChatManager has a friend entry for the selected
	 * watch. When it has none, a phone friend list request is sent with the stored address
	 * version, and a GetFriendsRecv package with result 1 later clears the flag in
	 * onPackageReceived.
	 */
	final void checkFriendBinding() {
		ChatFriend chatFriend = ChatManager.getInstance().getFriendByUserId(watchUserId);
		if (chatFriend == null) {
			UserManager userManager = UserManager.getInstance();
			int userId = userManager.userId;
			WatchChatRequests.getPhoneFriendList(userId, ChatManager.getInstance().getAddressVersion(userId));
			needFriendUpdate = true;
		} else {
			needFriendUpdate = false;
		}
	}

	/**
	 * Posts a bind list request for the signed-in account, routes the result through
	 * BindListCallback to the listener below, and then also requests the phone friend list.
	 */
	final void loadBindWatchList() {
		WatchManager manager = watchManager;
		ResultListener resultListener = new ResultListener() {

			@Override
			public void onSuccess(Object response) {
				// The response is treated as the list of bound watches; an empty list only shows a
				// toast and leaves the views unchanged.
				List<WatchInfoRsp> watches = (List<WatchInfoRsp>) response;
				try {
					if (watches.size() > 0) {
						bindButton.setVisibility(View.VISIBLE);
						updateWatchList();
					} else {
						bindButton.setVisibility(View.VISIBLE);
						showToast(R.string.no_bind_watch);
					}
				} catch (Exception e) {

					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String s) {
				// A failure still calls updateWatchList, so the views are redrawn from the watches
				// WatchManager already holds and the refresh spinner stops.
				if (!TextUtils.isEmpty(s))
					showToast(s);
				updateWatchList();
			}
		};
		UserManager userManager = UserManager.getInstance();
		String mobile = userManager.mobile;
		Integer userId = userManager.userId;
		// only one bind list request runs at a time
		if (manager.bindListCall != null) {
			manager.bindListCall.cancel();
		}
		BindListCallback bindListListener = new BindListCallback(manager, resultListener);
		String token = UserManager.getInstance().token;
		String bindListUrl = ServerConfig.getBindWatchListUrl;
		// The body is the account mobile, user id and token wrapped in a SessionKeyJsonBody, sent
		// by POST with headers from AesUtil.
		TypedJsonRequest<BindWatchListRsp> request = new TypedJsonRequest<BindWatchListRsp>(
				bindListUrl, BindWatchListRsp.class).setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(new BindWatchListReq(mobile, userId, token)))
				.setHttpListener(bindListListener);
		LiteHttpHolder.getClient().executeAsync(request);
		manager.bindListCall = request;
		int currentUserId = UserManager.getInstance().userId;
		WatchChatRequests.getPhoneFriendList(currentUserId, ChatManager.getInstance().getAddressVersion(currentUserId));
	}

	/**
	 * Redraws everything from WatchManager's current watches on the UI thread, because network
	 * callbacks also call this method; when the fragment has no activity, nothing happens.
	 */
	private void updateWatchList() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int count = watchManager.getWatchCount();
					if (count > 0) {
						bindLayout.setVisibility(View.GONE);
						watchListLayout.setVisibility(View.VISIBLE);
					} else {
						bindLayout.setVisibility(View.VISIBLE);
						watchListLayout.setVisibility(View.GONE);
					}
					ArrayList<WatchInfoRsp> watches = watchManager.watches;

					// Refreshes each watch's chat list, then copies any non-empty mark name from
					// ChatManager's otherFriends onto the watch with the same user id, so the
					// saved watch records carry that name.
					for (WatchInfoRsp w : watches) {
						ChatManager.getInstance().refreshChatList(w.getUserId());
					}

					List<ChatFriend> otherFriends = ChatManager.getInstance().otherFriends;
					if (otherFriends != null && watches != null) {
						for (ChatFriend symf : otherFriends) {
							if (!TextUtils.isEmpty(symf.getMarkName())) {
								for (WatchInfoRsp w : watches) {
									if (w.getUserId().equals(symf.getUserId())) {
										w.setMarkName(symf.getMarkName());
									}
								}
							}
						}
					}

					watchManager.save();

					// A change in watch count since lastWatchCount triggers a new phone friend
					// list request.
					if (lastWatchCount != count) {
						UserManager userManager = UserManager.getInstance();
						int userId = userManager.userId;
						WatchChatRequests.getPhoneFriendList(userId, ChatManager.getInstance().getAddressVersion(userId));
					}
					coverAdapter.notifyDataSetChanged();
					pagerAdapter.notifyDataSetChanged();
					loadOnce();

					// Restores the selection in this order: the previous watchUserId if that watch
					// is still bound, else WatchManager's current user id, else index 0. With 3 or
					// more covers, two padding covers come first, so the index is shifted by 2;
					// with 3 watches, watch index 0 is selected at cover position 2.
					if (count > 0) { // 循环平台
						int coverCount = coverAdapter.getCount();
						// The flow can scroll up to the last cover, including the trailing padding
						// covers.
						coverFlow.setMaxPosition(coverCount - 1);
						int pos = watchManager.indexOfWatch(watchUserId);
						if (pos < 0) {
							watchUserId = watchManager.getCurrentUserId();
							pos = watchManager.indexOfWatch(watchUserId);
							if (pos < 0) {
								pos = 0;
							}
						}
						if (coverCount >= 3) {
							pos += 2;
						}
						coverFlow.setSelectedPosition(pos);
						coverFlow.setSelection(pos);
						coverFlow.setSelected(true);
					}
					refreshLayout.setRefreshing(false);
					watchManager.save();
				}
			});
		}
	}

	/**
	 * Handles the location broadcast from LocationService. It stores the fix under the reporting
	 * watch's id, or (0,0) when isFail is set, and refreshes the location line only when that id
	 * is the selected watch.
	 */
	public class LocationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// getInt yields 0 when the extra is missing; the value is boxed so it can serve as the
			// map key and in the equals check below.
			Integer watchUserId = extras.getInt("watchUserIdFromService");
			boolean isFail = extras.getBoolean("isFail");
			if (!isFail) {
				double latOfChild = extras.getDouble("latOfChild");
				double lngOfChild = extras.getDouble("lngOfChild");
				LatLng newLatLng = new LatLng(latOfChild, lngOfChild);
				synchronized (locationMap) {
					locationMap.put(watchUserId, newLatLng);
				}
			} else {
				synchronized (locationMap) {
					locationMap.put(watchUserId, new LatLng(0, 0));
				}
			}
			// Answers for other watches are only stored here; they are shown once that watch is
			// selected in the cover flow.
			if (watchUserId.equals(WatchFragment.this.watchUserId)) {
				curMarker = locationMap.get(WatchFragment.this.watchUserId);
				if (curMarker == null) {
					lbsInfoView.setText(R.string.searching);
				} else if (curMarker.longitude == 0 && curMarker.latitude == 0) {
					lbsInfoView.setText(R.string.location_fail);
				} else {
					LatLonPoint latLonPoint = new LatLonPoint(curMarker.latitude, curMarker.longitude);
					RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, "autonavi");
					geocodeSearch.getFromLocationAsyn(query);
				}
			}
		}
	}

	/**
	 * Registers on the activity context; onDestroyView unregisters the receiver, and onVisible
	 * registers it again after the field has been cleared.
	 */
	private void registerLocationReceiver() {
		myLocationReceiver = new LocationReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("fwatch.ACTION_LOCATION");
		context.registerReceiver(myLocationReceiver, intentFilter);
	}

	/**
	 * Listens on the command broadcast and acts only when both isBack and successed are true.
	 * Command 16 shows a toast and reloads the bind list and locations, and command 1024 queries
	 * the server for pending bind confirmations. All other commands are ignored.
	 */
	public class QuickBindReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean success = intent.getBooleanExtra("successed", false);
			int cmd = intent.getIntExtra("cmd", 0);
			boolean isBack = intent.getBooleanExtra("isBack", false);
			if (cmd == 16) {
				if (isBack && success) {
					showToast(R.string.quick_bind_receiver);
					loadBindWatchList();
					requestLocations();
				}
			} else if (cmd == 1024) {
				if (isBack && success) {
					queryBindConfirm();
				}
			}
		}
	}

	/**
	 * Asks the server for pending bind confirmation messages of the signed-in account and turns
	 * each message into a BINDVERIFY FriendVerification in ChatManager.
	 */
	private void queryBindConfirm() {
		UserManager userManager = UserManager.getInstance();
		String mobile = userManager.mobile;
		Integer userId = userManager.userId;
		AccountErrorListener queryListener = new AccountErrorListener() {
			@Override
			public void onEnd(Response res) {
				super.onEnd(res);
			}

			@Override
			public void onFailure(HttpException e, Response res) {
				super.onFailure(e, res);
			}

			@Override
			public void onStart(AbstractRequest req) {
				super.onStart(req);
			}

			@Override
			public void onSuccess(Object data, Response resA) {
				QueryConfirmRsp res = (QueryConfirmRsp) data;
				if (res != null && res.getResult() > 0) {
					if (res.getConfirm_msg() != null) { // 询问成功 && 有消息
						// Existing bind verifications are collected first and removed after the
						// loop, so the list is not changed while it is iterated. The server's list
						// then replaces them completely, with one entry per BindConfirm and device
						// type -1.
						List<FriendVerification> verifications = ChatManager.getInstance().verifications;
						List<FriendVerification> oldMsg = new ArrayList<FriendVerification>();
						for (FriendVerification ver : verifications) {
							if (ver.getMsg_type() == FriendVerification.BINDVERIFY) {
								oldMsg.add(ver);
							}
						}

						verifications.removeAll(oldMsg);

						for (BindConfirm msg : res.getConfirm_msg()) {
							FriendVerification ver = new FriendVerification();
							ver.setDevice_type(-1);
							ver.setMsg_type(FriendVerification.BINDVERIFY);
							ver.setUserId(msg.getWatch_userid());
							ver.setNicname(msg.getApp_nickname());
							ver.setIconUrl(msg.getApp_header_url());
							ver.setVerificationMsg(msg.getMsg_content());
							ver.setFriendId(msg.getApp_userid());
							ver.setMsgId(msg.getMsg_id());
							ChatManager.getInstance().verifications.add(ver);
						}
						// Other screens learn of the new verifications through the bind broadcast
						// with success true; it is sent only when the server returned messages.
						Intent intent = new Intent();
						intent.putExtra("success", true);
						intent.setAction("Fwatch.ACTION_BIND");
						WatchFragment.this.context.sendBroadcast(intent);
					}
				}
				// The base listener's onSuccess runs in every case, after any local handling.
				super.onSuccess(res, resA);
			}
		};
		String token = UserManager.getInstance().token;
		String queryConfirmUrl = ServerConfig.queryConfirmUrl;
		BaseReq queryBody = new BaseReq(mobile, userId, token);
		TypedJsonRequest<QueryConfirmRsp> request = new TypedJsonRequest<QueryConfirmRsp>(
				queryConfirmUrl, QueryConfirmRsp.class).setMethod(HttpMethods.Post)
				.setHeaders(AesUtil.buildEncryptHeaders())
				.setHttpBody(new SessionKeyJsonBody(queryBody)).setHttpListener(queryListener);
		LiteHttpHolder.getClient().executeAsync(request);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Initialisation order matters here. watchManager and the layouts must exist before initViews,
	 * pageGrids must exist before bindListeners, and locationMap, created by requestLocations,
	 * must exist before the location receiver stores results or a cover selection reads it.
	 */
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		context = getActivity();
		View v = inflater.inflate(R.layout.fragment_watch, null);
		bindLayout = (LinearLayout) v.findViewById(R.id.ll_bind_watch);
		watchListLayout = (LinearLayout) v.findViewById(R.id.ll_watchlist);
		refreshLayout = (VpSwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
		geocodeSearch = new GeocodeSearch(context);
		friendAddedMap = new HashMap<Integer, Boolean>();
		watchManager = WatchManager.getInstance();
		int count = watchManager.getWatchCount();
		// When watches are already cached, the list layout shows at once and the current watch
		// from WatchManager becomes the selection; otherwise the bind prompt shows.
		if (count > 0) {
			bindLayout.setVisibility(View.GONE);
			watchListLayout.setVisibility(View.VISIBLE);
			lastWatchCount = watchManager.getWatchCount();
			watchUserId = watchManager.getCurrentUserId();
		} else {
			bindLayout.setVisibility(View.VISIBLE);
			watchListLayout.setVisibility(View.GONE);
		}
		initViews(v);
		bindListeners();
		updateWatchList();
		requestLocations();
		registerLocationReceiver();
		quickBindReceiver = new QuickBindReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("fwatch.ACTION_CMD");
		context.registerReceiver(quickBindReceiver, intentFilter);
		// Registered so that onPackageReceived gets socket packages; onDestroyView removes it.
		PackageListenerRegistry.getInstance().addListener(this);

		// Pending bind confirmations are queried every time the view is created, and also after
		// command 1024 arrives.
		queryBindConfirm();
		return v;
	}

	/**
	 * Undoes the registrations made in onCreateView. The receiver fields are nulled so they are
	 * not unregistered twice, and so onVisible can tell that the location receiver is gone.
	 */
	@Override
	public final void onDestroyView() {
		PackageListenerRegistry.getInstance().removeListener(this);
		if (myLocationReceiver != null) {
			context.unregisterReceiver(myLocationReceiver);
			myLocationReceiver = null;
		}
		if (quickBindReceiver != null) {
			context.unregisterReceiver(quickBindReceiver);
			quickBindReceiver = null;
		}
		if (coverFlow != null) {
			coverFlow = null;
		}
		super.onDestroyView();
	}

	@Override
	public final void onStart() {
		super.onStart();
		int count = watchManager.getWatchCount();
		if (count > 0) {
			bindButton.setVisibility(View.VISIBLE);
		} else {
			bindButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gird适配器
	 */
	private final class AppGridAdapter extends BaseAdapter {
		/**
		 * Zero-based page index; positions in this adapter are offset by page * pageSize into
		 * appNames and appIcons.
		 */
		private int page = 0;
		private Context context;

		public AppGridAdapter(Context context, int page) {
			this.context = context;
			this.page = page;
		}

		/**
		 * Full pages hold pageSize items and the last page holds the remainder: page 0 gives 6
		 * because 6 < 10, and page 1 gives 10 % 6 = 4.
		 */
		@Override
		public final int getCount() {
			if ((page + 1) * pageSize < appNames.length) {
				return pageSize;
			} else {
				return appNames.length % pageSize;
			}
		}

		/**
		 * The item is the icon resource and the item id is the name resource of the same entry.
		 */
		@Override
		public final Object getItem(int position) {
			return appIcons[page * pageSize + position];
		}

		@Override
		public final long getItemId(int position) {
			return appNames[page * pageSize + position];
		}

		/**
		 * Reuses a row view through ViewHolder, fills in the name and icon, and sets the red-dot
		 * badges. The contacts badge shows when ChatManager counts unpassed verifications for the
		 * selected watch or friendAddedMap marks it; the study badge is set up but kept hidden.
		 */
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.griditem_watch_app, null);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.iconView = (ImageView) convertView.findViewById(R.id.ic_icon);
				holder.studyBadge = new com.badge.widget.BadgeView(context);
				holder.contactsBadge = new com.badge.widget.BadgeView(context);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			int index = page * pageSize + position;
			if (index < appNames.length) {

				holder.nameView.setText(getResources().getText(appNames[index]));
				holder.iconView.setImageResource(appIcons[index]);

				// 小红点
				switch (appNames[index]) {
				case R.string.contacts:
					holder.contactsBadge.setTargetView(holder.iconView);
					int w = (int) DisplayUtils.dpToPx(context, 8);
					holder.contactsBadge.setWidth(w);
					holder.contactsBadge.setHeight(w);
					holder.contactsBadge.setHideOnNull(false);
					holder.contactsBadge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
					holder.contactsBadge.setVisibility(View.GONE);
					int count = ChatManager.getInstance().getUnpassVerificationCount(watchUserId);
					if (count > 0) {
						holder.contactsBadge.setVisibility(View.VISIBLE);
					} else {
						holder.contactsBadge.setVisibility(View.GONE);
					}

					// A true entry for the selected watch forces the badge on, even when the
					// verification count is zero.
					for (Map.Entry<Integer, Boolean> e : friendAddedMap.entrySet()) {
						if (e.getKey().equals(watchUserId) && e.getValue()) {
							holder.contactsBadge.setVisibility(View.VISIBLE);
						}
					}

					break;
				case R.string.watch_study:
					holder.studyBadge.setTargetView(holder.iconView);
					w = (int) DisplayUtils.dpToPx(context, 8);
					holder.studyBadge.setWidth(w);
					holder.studyBadge.setHeight(w);
					holder.studyBadge.setHideOnNull(false);
					holder.studyBadge.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
					holder.studyBadge.setVisibility(View.GONE);

					break;
				}
			} else {
				Log.e("gaojs", "ERROR");
			}
			return convertView;
		}
	}

	/**
	 * ImageView容器
	 */
	private final class ViewHolder {
		TextView nameView;
		ImageView iconView;
		com.badge.widget.BadgeView studyBadge;
		com.badge.widget.BadgeView contactsBadge;
	}

	/**
	 * 自定义一个GridView,动态修改高度
	 */
	private final class PageGridView extends GridView {
		public PageGridView(Context context) {
			super(context);
		}

		@Override
		protected final void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
		}

		/**
		 * An AT_MOST height of Integer.MAX_VALUE >> 2 lets the grid measure all its rows at full
		 * height and not scroll inside the pager; the shift keeps the size within the bits that
		 * MeasureSpec leaves beside its mode.
		 */
		@Override
		protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);
		}
	}

	/**
	 * Pages are the prebuilt PageGridView instances, added to and removed from the container by
	 * position; because instantiateItem returns the view itself, isViewFromObject is an identity
	 * check.
	 */
	public final class PagePagerAdapter extends PagerAdapter {

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(pageGrids.get(position));
		}

		@Override
		public final int getCount() {
			return pageGrids.size();
		}

		@Override
		public final Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageGrids.get(position));
			return pageGrids.get(position);
		}

		@Override
		public final boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Presents the bound watches as a looping sequence. With fewer than three watches, each cover
	 * is one watch; from three on, two extra covers at each end repeat watches so the flow can
	 * wrap.
	 */
	private final class CoverFlowAdapter extends at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter {

		/**
		 * The caption prefers the chat friend's mark name for the watch and falls back to the
		 * watch's display name.
		 */
		@Override
		public final View getCaptionView(int position) {
			TextView textView = new TextView(context);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(param);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(getResources().getColor(R.color.white));
			textView.setTextSize(18);
			textView.setSingleLine(true);
			textView.setEllipsize(TextUtils.TruncateAt.END);
			TextPaint tp = textView.getPaint();
			tp.setFakeBoldText(true);
			textView.setHorizontalFadingEdgeEnabled(false);
			textView.setFocusable(true);
			textView.setFocusableInTouchMode(true);
			textView.requestFocus();
			WatchInfoRsp watch = (WatchInfoRsp) getItem(position);
			Integer userId = watch.getUserId();
			ChatFriend cf = ChatManager.getInstance().getFriendByUserId(userId);
			if (cf != null && !CommonUtils2.isNullOrEmpty(cf.getMarkName())) {
				textView.setText(cf.getMarkName());
			} else if (watch != null) {
				textView.setText(watch.getShowName());
			}
			return textView;
		}

		/**
		 * Builds a 100dp circular avatar, showing the default head first and loading the head URL
		 * asynchronously when one is set. It then stacks the power indicator views at the avatar's
		 * bottom centre inside a new RelativeLayout.
		 */
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public final View getCoverFlowItem(int position, View image, ViewGroup parent) {
			CircleImageView imageView = (CircleImageView) image;
			if (imageView == null) {
				imageView = new CircleImageView(context);
			}
			WatchInfoRsp watch = (WatchInfoRsp) getItem(position);

			if (watch != null) {
				imageView.setLayoutParams(new android.widget.Gallery.LayoutParams((int) DisplayUtils.dpToPx(context, 100),
						(int) DisplayUtils.dpToPx(context, 100)));
				imageView.setBackground(null);
				imageView.setBorderColor(getResources().getColor(R.color.white));
				imageView.setBorderWidth((int) DisplayUtils.dpToPx(context, 1));
				imageView.setImageResource(R.drawable.default_watch_head);
				if (!CommonUtils2.isNullOrEmpty(watch.getHeadUrl())) {
					com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(watch.getHeadUrl(), imageView,
							HeadImageOptions.getDefaultOptions());
				}
			}
			imageView.setFocusable(false);
			imageView.setFocusableInTouchMode(false);
			// The avatar gets a fixed id so the power views can align to its bottom edge.
			imageView.setId(com.evletix.player.R.id.top);
			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(context, 100), (int) DisplayUtils
					.dpToPx(context, 100)));
			rl.addView(imageView);
			ImageView iv = new ImageView(context);
			iv.setImageResource(R.drawable.pwer);
			RelativeLayout.LayoutParams relativeParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			relativeParam.addRule(RelativeLayout.ALIGN_BOTTOM, com.evletix.player.R.id.top);
			relativeParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl.addView(iv, relativeParam);
			ImageView ivi = new ImageView(context);
			RelativeLayout.LayoutParams relativeParam2 = new android.widget.RelativeLayout.LayoutParams(
					(int) DisplayUtils.dpToPx(context, 20), (int) DisplayUtils.dpToPx(context, 15));
			relativeParam2.addRule(RelativeLayout.ALIGN_BOTTOM, com.evletix.player.R.id.top);
			relativeParam2.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl.addView(ivi, relativeParam2);
			ivi.setId(R.id.power);
			// Power indicator rules: a null power hides both icons, and an offline watch shows the
			// no-power icon. An online or unknown watch shows blue for power 0 with alert 0, and
			// red for alert 1. Positive power adds a progress bar that turns red at 30 or below,
			// so 25 shows red with progress 25. Any other case hides the icon; 8 is View.GONE.
			if (watch.getPower() == null) {
				ivi.setVisibility(8);
				iv.setVisibility(8);
			} else {

				if (watch.isOnline() == null || watch.isOnline()) {
					if (watch.getPower() == 0 && watch.getAlert() != null && watch.getAlert() == 0) {
						ivi.setImageResource(R.drawable.power_blue);
					} else if (watch.getAlert() != null && watch.getAlert() == 1) {
						ivi.setImageResource(R.drawable.power_red);
					} else if (watch.getPower() > 0) {
						ivi.setImageResource(R.drawable.power_blue);
						LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.power_layout,
								null);
						RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) DisplayUtils.dpToPx(context, 20),
								(int) DisplayUtils.dpToPx(context, 15));
						lp.addRule(RelativeLayout.ALIGN_BOTTOM, com.evletix.player.R.id.top);
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						ProgressBar pb = (ProgressBar) ll.findViewById(R.id.my_progress);
						if (watch.getPower() <= 30) {
							ivi.setImageResource(R.drawable.power_red);
							pb.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_red_color));
						}
						pb.setProgress(watch.getPower());
						rl.addView(ll, lp);
					} else {
						ivi.setVisibility(8);
					}
				} else {
					ivi.setImageResource(R.drawable.power_no);
				}
			}
			return rl;
		}

		/**
		 * Three or more watches get four padding covers: 3 watches give 7 covers, while 2 watches
		 * give 2.
		 */
		@Override
		public final int getCount() {
			int cnt = watchManager.getWatchCount();
			if (cnt < 3) {
				return cnt;
			} else {
				return cnt + 2 * 2;
			}
		}

		/**
		 * Maps the cover position to a watch index through getItemId; returns null only when no
		 * watches are loaded.
		 */
		@Override
		public final Object getItem(int i) {
			int index = (int) getItemId(i);
			WatchManager wm = watchManager;
			if (wm.watches != null && wm.watches.size() > 0) {
				return wm.watches.get(index);
			} else {
				return null;
			}
		}

		/**
		 * Maps a cover position to a watch index. With fewer than three watches it is i % cnt.
		 * From three on, positions 0 and 1 show the last two watches, positions cnt+2 and cnt+3
		 * show the first two, and all others are shifted by 2. With cnt = 4, positions 0..7 give
		 * 2,3,0,1,2,3,0,1.
		 */
		@Override
		public final long getItemId(int i) {
			int cnt = watchManager.getWatchCount();
			if (cnt == 0) {
				return 0;
			}
			if (cnt < 3) {
				return i % cnt;
			} else {
				if (i == 0) {
					return cnt - 2;
				}
				if (i == 1) {
					return cnt + 1 - 2;
				}
				if (i == (cnt + 1 + 2)) {
					return 1;
				}
				if (i == (cnt + 2)) {
					return 0;
				}
				return i - 2;
			}
		}

	}

	/**
	 * Notifies every page adapter, so all grid pages redraw their names and badges.
	 */
	public final void loadOnce() {
		for (int i = 0; i < pageAdapters.size(); i++) {
			pageAdapters.get(i).notifyDataSetChanged();
		}
	}

	/**
	 * Pairs an icon and a name resource with the action run on click; nameRes is passed to that
	 * action as its key.
	 */
	private final class AppEntry {
		public AppEntry(int icon, int nameRes, OnItemActionListener listener) {
			this.listener = listener;
			this.icon = icon;
			this.nameRes = nameRes;
		}

		int icon;
		int nameRes;
		OnItemActionListener listener;
	}

	@Override
	protected final void onVisible() {
		// Compares the current watch count with the count saved when the fragment was last hidden.
		// Fewer watches means one was removed locally, so the views are redrawn; more means a
		// reload from the server; an equal count only refreshes the covers.
		int nowCount = watchManager.watches == null ? 0 : watchManager.watches.size();
		if (nowCount < lastWatchCount) {
			updateWatchList();
		} else if (nowCount > lastWatchCount) {
			loadBindWatchList();
		} else {
			if (coverAdapter != null) {
				coverAdapter.notifyDataSetChanged();
			}
		}
		if (myLocationReceiver == null) {
			registerLocationReceiver();
		}

		// Locations are requested again only when the fragment was hidden at least 30000 ms ago;
		// with no stored time, read as 0, nothing is requested.
		boolean isNext = false;
		long newTime = System.currentTimeMillis();
		long lastTime = PrefsHelper.getPrefs(context).getLong("cur_time");
		long timeOffest = 30000;
		if (lastTime != 0) {
			if (newTime - lastTime >= timeOffest) {
				isNext = true;
			}
		}

		if (isNext) {
			requestLocations();
		}
		super.onVisible();
	}

	/**
	 * Saves the hide time and the watch count that onVisible compares against.
	 */
	@Override
	protected final void onInvisible() {
		long timeMil = System.currentTimeMillis();
		PrefsHelper.getPrefs(context).putLong("cur_time", timeMil);
		lastWatchCount = watchManager.getWatchCount();
		super.onInvisible();
	}

	/**
	 * Callback for a feature tap; it receives the entry's name resource id.
	 */
	interface OnItemActionListener {
		public void onAction(int stringId);
	}

	/**
	 * Handles three socket package types by trade code. For 2048 and 2017, a friend confirmation
	 * for the selected watch marks friendAddedMap and redraws the grid pages so the contacts badge
	 * appears; the loop stops at the first match. For 2014, while needFriendUpdate is set, a
	 * result of 1 clears the flag, and the activity's progress dialog is hidden whatever the
	 * result.
	 */
	@Override
	public final void onPackageReceived(WatchChatNetBaseStruct.BasePackage basePackage) {
		if (basePackage.mTradeCode == 2048) {
			WatchChatNetBaseStruct.AppAddFriendConfirmReq appConfirmReq = (WatchChatNetBaseStruct.AppAddFriendConfirmReq) basePackage;
			List<FriendVerification> vers = appConfirmReq.vers;
			for (FriendVerification f : vers) {
				if (watchUserId != null && f.getUserId() == watchUserId.intValue()) {
					friendAddedMap.put(watchUserId, true);
					pagerAdapter.notifyDataSetChanged();
					loadOnce();
					return;
				}
			}
		} else if (basePackage.mTradeCode == 2017) {
			WatchChatNetBaseStruct.WatchAddFriendConfirmReq confirmReq = (WatchChatNetBaseStruct.WatchAddFriendConfirmReq) basePackage;
			List<FriendVerification> vers = confirmReq.vers;
			for (FriendVerification f : vers) {
				if (watchUserId != null && f.getUserId() == watchUserId.intValue()) {
					friendAddedMap.put(watchUserId, true);
					pagerAdapter.notifyDataSetChanged();
					loadOnce();
					return;
				}
			}
		} else if (basePackage.mTradeCode == 2014) {
			WatchChatNetBaseStruct.GetFriendsRecv getFriendsRecv = (WatchChatNetBaseStruct.GetFriendsRecv) basePackage;
			if (needFriendUpdate) {
				if (getFriendsRecv.result == 1) {
					needFriendUpdate = false;
				}

				if (getActivity() != null) {
					((BaseActivity) getActivity()).hideProgressDialog();

				}
			}
		}
	}
}
