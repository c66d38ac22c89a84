/*
 * Drives one watch's location settings: it shows and changes the watch's location mode on the
 * server, and it manages a small list of rails kept in RailDao. onCreateView builds the view once,
 * restores the background switch from AppPreferences, loads the rails and sends an encrypted query
 * for the current mode. When that query ends, its request is cancelled, and onClick takes that as
 * the sign that the mode buttons may be used. A tap on a mode button updates the buttons at once,
 * and setLocationMode then posts the change and rolls it back on failure. RailAdapter draws the
 * shared rails list, which the add, delete, result and resume paths reload or edit while keeping
 * the divider and switch in step.
 */
package com.evletix.fwatch.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.leaking.slideswitch.ToggleButton;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.BaseActivity;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.activity.SetRailActivity;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.data.api.GetLocModeReq;
import com.evletix.fwatch.data.api.GetLocModeRsp;
import com.evletix.fwatch.data.api.SetLocModeReq;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.view.TitleBar;

import net.grandcentrix.tray.AppPreferences;

import java.util.ArrayList;

public final class LbsRailFragment extends BaseFragment implements
		OnClickListener, LbsActivity.LocationUpdatable {
	private View rootView;

	private ImageButton lbsMode1Button;
	private ImageButton lbsMode2Button;

	private LinearLayout addRailLayout;
	private ListView railList;

	private RailAdapter railAdapter;
	/**
	 * Shared by the adapter, the switch and the delete handler, and reloaded from RailDao in
	 * onCreateView, onResume and onActivityResult. Readers check it for null.
	 */
	ArrayList<RailInfo> rails;

	ToggleButton railToggle;

	private ViewHolder holder;

	RailDao railDao;
	Context context;
	/**
	 * The mode query. Its cancelled flag is set in the listener's onEnd and doubles as the
	 * finished marker that onClick tests.
	 */
	TypedJsonRequest locationRequest;
	
	/**
	 * Fallback position passed to SetRailActivity when adding a rail, until updateLocation
	 * supplies a fix in which both values are present.
	 */
	Double lat = 39.915168;
	Double lng = 116.403875;
	
	Integer watchUserId;
	
	/**
	 * The tag value 1 marks the selected button and 0 the other. onClick only sends a request for
	 * a button tagged 0, so tapping the current mode does nothing. Mode values other than 0 and 1
	 * leave both buttons unchanged.
	 */
	final void updateModeSelection(int mode){
		if (mode == 0) {
			lbsMode1Button.setTag(1);
			lbsMode2Button.setTag(0);
			lbsMode1Button.setImageResource(R.drawable.icon_selected);
			lbsMode2Button.setImageResource(R.drawable.icon_not_selected);
		} else if (mode == 1) {
			lbsMode2Button.setTag(1);
			lbsMode1Button.setTag(0);
			lbsMode2Button.setImageResource(R.drawable.icon_selected);
			lbsMode1Button.setImageResource(R.drawable.icon_not_selected);
		}
	}

	/**
	 * The buttons were already switched by the caller, so this only reports the change. A failed
	 * request, or a result of 0, selects the opposite mode again. A result other than 0 or 1 shows
	 * no toast and keeps the new selection.
	 */
	private void setLocationMode(final int mode){
		AccountErrorListener listener = new AccountErrorListener() {

			@Override
			public void onSuccess(Object data, Response res) {
				BaseRsp rsp = (BaseRsp) data;
				if (rsp.getResult() == 1) {
					showToast(R.string.set_location_mode_success);
				} else if (rsp.getResult() == 0) {
					showToast(R.string.set_location_mode_fail);
					// Rollback example: a request for mode 1 that fails puts the selection back on
					// mode 0.
					if(mode == 1){
						updateModeSelection(0);
					}else if (mode == 0) {
						updateModeSelection(1);
					}
				}
				super.onSuccess(data, res);
			}

			@Override
			public void onFailure(HttpException e, Response res) {
				showToast(R.string.set_location_mode_fail);
				if(mode == 1){
					updateModeSelection(0);
				}else if (mode == 0) {
					updateModeSelection(1);
				}
				super.onFailure(e, res);
			}

			@Override
			public void onStart(AbstractRequest request) {
				// The progress dialog is shown only when the host activity is a BaseActivity.
				// Otherwise the request runs without one.
				if(getActivity() instanceof BaseActivity)
					((BaseActivity)getActivity()).showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onEnd(Response response) {
				if(getActivity() instanceof BaseActivity)
					((BaseActivity)getActivity()).hideProgressDialog();
				super.onEnd(response);
			}

		};
		LiteHttpHolder
				.getClient()
				.executeAsync(
						(TypedJsonRequest) new TypedJsonRequest<BaseRsp>(
								ServerConfig.setLocationModeUrl, BaseRsp.class)
								.setMethod(HttpMethods.Post)
								.setHeaders(AesUtil.buildEncryptHeaders())
								.setHttpBody(new SessionKeyJsonBody(new SetLocModeReq(UserManager
										.getInstance().userId,
										UserManager.getInstance().mobile,
										watchUserId,
										UserManager.getInstance().token,
										mode)))
								.setHttpListener(listener));
	}
	
	@Override
	public void updateLocation(Double lat, Double lng,
			Integer positioningType, String address, Integer errorRadius) {
		// A fix with a missing coordinate is ignored, so lat and lng always hold a complete pair.
		if(lat != null && lng != null){
			this.lat = lat;
			this.lng = lng;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 counts. It reloads the rails and switches background locating on, so
		// a newly added rail turns the feature on.
		if (resultCode == 2) {
			rails = RailDao.queryRails(watchUserId);
			railToggle.toggleOn();
		}
	}

	@Override
	public void onClick(View v) {
		// mode buttons only react once the mode query has finished
		if(locationRequest == null || !locationRequest.isCancelled())
			return;
		
		switch (v.getId()) {
		case R.id.ib_lbs_mode_1:
			Integer tag1 = (Integer) lbsMode1Button.getTag();
			if (tag1 != null && tag1 == 0) {
				updateModeSelection(0);
				setLocationMode(0);
			}
			break;
		case R.id.ib_lbs_mode_2:
			// Mode 2 needs the capability value with bit mask 4 set. For example, 6 & 4 = 4
			// passes, while 3 & 4 = 0 shows the toast. The watch lookup must return a watch for
			// this id.
			Integer capability = WatchManager.getInstance().findWatch(watchUserId).getCapability();
			
			// bit 4 of the capability marks GPS support
			if(capability == null || (capability & 4) != 4){
				showToast(R.string.not_support_gps);
				return;
			}
			
			Integer tag2 = (Integer) lbsMode2Button.getTag();
			if (tag2 != null && tag2 == 0) {
				updateModeSelection(1);
				setLocationMode(1);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,final Bundle savedInstanceState) {
		context = this.getActivity();
		// The watch id comes from the fragment arguments under "watch_userid". The same key is
		// used in the extras sent to SetRailActivity.
		watchUserId = getArguments().getInt("watch_userid");
		// rootView is kept across view recreation, so the setup, the query and the listener wiring
		// run once per fragment instance.
		if (rootView == null) {
			 rootView=inflater.inflate(R.layout.fragment_rail, null);
			 TitleBar titleBar = new TitleBar(getActivity(),rootView);
			 titleBar.setTitle(R.string.location_mode_option);
			 railToggle=(ToggleButton) rootView.findViewById(R.id.btn_slide);
			 // The preference key joins the app user id, "backdate" and the watch id. For example,
			 // user 7 and watch 12 give "7backdate12".
			 boolean configuration_state =new AppPreferences(context).getBoolean(UserManager.getInstance().userId+"backdate"+watchUserId, false);
			 if(configuration_state){
				 railToggle.setToggleOn();
			 }else{
				 railToggle.setToggleOff();
			 }
			 railList = (ListView) rootView.findViewById(R.id.listview_rail);
			 addRailLayout = (LinearLayout) rootView.findViewById(R.id.add_rail);
			 lbsMode1Button = (ImageButton) rootView.findViewById(R.id.ib_lbs_mode_1);
			 lbsMode2Button = (ImageButton) rootView.findViewById(R.id.ib_lbs_mode_2);
			 
			 railDao = FWApplication.getInstance().getRailDao();
			 rails = RailDao.queryRails(watchUserId);
			 if(rails != null && rails.size() > 0){
					 rootView.findViewById(R.id.rail_divider).setVisibility(View.VISIBLE);
				}else{
					rootView.findViewById(R.id.rail_divider).setVisibility(View.GONE);
				}
			 AccountErrorListener listener = new AccountErrorListener() {

					@Override
					public void onSuccess(Object data, Response res) {
						GetLocModeRsp rsp = (GetLocModeRsp) data;
						super.onSuccess(data, res);
						// A missing response or result is reported as a failure. Result 0 falls
						// back to mode 0, and only result 1 trusts the mode returned by the
						// server.
						if(rsp == null || rsp.getResult() == null){
							showToast(R.string.get_location_mode_fail);
						}else if (rsp.getResult() == 0) {
							updateModeSelection(0);
						}else if(rsp.getResult() == 1){
							updateModeSelection(rsp.getMod());
						}
					}

					@Override
					public void onFailure(HttpException e, Response res) {
						showToast(R.string.get_location_mode_fail);
						// A network failure still unlocks the buttons, with mode 0 shown as the
						// default.
						updateModeSelection(0);
						super.onFailure(e, res);
					}

					@Override
					public void onStart(AbstractRequest request) {
						if(getActivity() != null)
							((BaseActivity)getActivity()).showProgressDialog();
						super.onStart(request);
					}

					@Override
					public void onEnd(Response response) {
						if(getActivity() != null)
							((LbsActivity)getActivity()).hideProgressDialog();
						// Cancelling after completion is what lets onClick accept mode taps. This
						// happens on both the success and the failure path, because onEnd runs
						// after either.
						locationRequest.cancel();
						super.onEnd(response);
					}

				};
			 locationRequest = (TypedJsonRequest) new TypedJsonRequest<GetLocModeRsp>(
					ServerConfig.getLocationModeUrl, GetLocModeRsp.class)
					.setMethod(HttpMethods.Post)
					.setHeaders(AesUtil.buildEncryptHeaders())
					.setHttpBody(new SessionKeyJsonBody(new GetLocModeReq(
 							UserManager.getInstance().userId,
 							UserManager.getInstance().mobile,
 							watchUserId,
 							UserManager.getInstance().token)))
					.setHttpListener(listener);
			 
			 LiteHttpHolder.getClient().executeAsync(locationRequest);
			 railAdapter = new RailAdapter();
			 railList.setAdapter(railAdapter);
		
				addRailLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<RailInfo> rails = railDao.queryRails(watchUserId);
						// The stored rails are counted again from RailDao, and adding is refused
						// once there are 5 or more.
						if(rails.size() >= 5){
							showToast(R.string.large_rail);
						}else{
							Intent intent = new Intent(getActivity(), SetRailActivity.class);
					 		intent.putExtra("watch_userid", watchUserId);
					 		intent.putExtra("lat", lat);
					 		intent.putExtra("lng", lng);
							// Request code 1 is not checked when the result comes back. Only
							// resultCode 2 matters there.
							startActivityForResult(intent, 1);	
						}
					}
				});
				railToggle.setOnToggleChanged(new com.leaking.slideswitch.ToggleButton.OnToggleChanged() {

					@Override
					public void onToggle(boolean on) {
						if(on){
							// The switch cannot stay on with no rails. It is forced back off and
							// the saved preference is left unchanged.
							if(rails.size() == 0){
								showToast(R.string.add_rail_please);
								railToggle.setToggleOff();
							}else{	
								 AppPreferences database=new AppPreferences(context);
								//设置开关的状态为打开
								database.put(UserManager.getInstance().userId+"backdate"+watchUserId, true);
								Intent intent=new Intent(context,LocationService.class);
								// Mode 1 asks LocationService to start working for this watch. The
								// off branch below sends mode 2 to stop it and also resets the
								// "success" preference for the same user and watch.
								intent.putExtra("mode", 1);
								intent.putExtra("watchUserId", Integer.valueOf(getArguments().getInt("watch_userid")));
								context.startService(intent);
							}
						}else{
							AppPreferences database=new AppPreferences(context);
							//设置开关的状态为关闭
							database.put(UserManager.getInstance().userId+"backdate"+watchUserId, false);
							Intent intent=new Intent(context,LocationService.class);
							intent.putExtra("mode", 2);
							intent.putExtra("watchUserId", Integer.valueOf(getArguments().getInt("watch_userid")));
							context.startService(intent);
							//将成功状态值保存到当地数据库
							database.put(UserManager.getInstance().userId+"success"+watchUserId, false);
						}
					}
				});
				lbsMode1Button.setOnClickListener(this);
				lbsMode2Button.setOnClickListener(this);
		}
		return rootView;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private final class RailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty, so the ListView can be set up before any rails are
			// loaded.
			return rails == null ? 0 : rails.size();
		}

		@Override
		public Object getItem(int position) {
			return rails.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// holder is a fragment field reused on every call. It always ends up holding the
				// views of the row currently being bound.
				holder = new ViewHolder();
				convertView = View.inflate(context, R.layout.listitem_rail, null);
				holder.radiusView = (TextView) convertView.findViewById(R.id.tv_radius);
				holder.railNameView = (TextView) convertView.findViewById(R.id.tv_railname);
				holder.deleteButton = (ImageButton) convertView.findViewById(R.id.ib_delete_rail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final RailInfo rail = rails.get(position);
			// Each rail is kept in a RailInfo: the radius as text, the rail name, and lat and lng
			// as the latitude and longitude.
			holder.radiusView.setText(getResources().getString(R.string.radius)+rail.getRadius()+getResources().getString(R.string.mi));
			holder.railNameView.setText(rail.getRailName());
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens an existing rail by name and position with startActivity, so no result
					// comes back. The list is refreshed by onResume instead.
					Intent intent = new Intent(getActivity(), SetRailActivity.class);
					intent.putExtra("watch_userid", watchUserId);
			 		intent.putExtra("rail_name", rail.getRailName());
			 		intent.putExtra("lat", rail.lat);
					intent.putExtra("lng", rail.lng);
					startActivity(intent);
				}
			});
			holder.deleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deletes the database row that matches this watch, this app user and this
					// rail name. The in-memory list is then trimmed by the position captured when
					// the row was bound.
					RailDao.database.delete("rail", "watch_userid =? and app_userid = ? and rail_name = ?",
							new String[]{watchUserId.toString(), UserManager.getInstance().userId.toString(), rail.getRailName()});
					if(rails != null && rails.size() > 0){
							if(position >= 0  && position < rails.size())
								rails.remove(position);
						}
					View divider = rootView.findViewById(R.id.rail_divider);
					if(rails != null && rails.size() > 0){
						divider.setVisibility(View.VISIBLE);
						}else{
							divider.setVisibility(View.GONE);//删除之后，没有data了就要印藏分割线
							// Removing the last rail also turns background locating off, which
							// keeps the rule that the switch is only on while rails exist.
							railToggle.toggleOff();
						}
					 railAdapter.notifyDataSetChanged();
					}
			});
			return convertView;
		}
	}

	private final class ViewHolder {
		TextView radiusView;
		TextView railNameView;
		ImageButton deleteButton;
	}

	
	@Override
	public void onResume() {
		// Each resume rereads the rails and redraws the list, so changes made in SetRailActivity
		// show up here. It relies on rootView and railAdapter already being set by onCreateView.
		rails = RailDao.queryRails(watchUserId);
		View divider = rootView.findViewById(R.id.rail_divider);
		if(rails != null && rails.size() > 0){
			divider.setVisibility(View.VISIBLE);
		}else{
			divider.setVisibility(View.GONE);
		}
		railAdapter.notifyDataSetChanged();
		super.onResume();
	}
}
