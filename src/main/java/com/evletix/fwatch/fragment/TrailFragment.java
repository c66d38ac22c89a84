/*
 * Shows a watched user's location history for one day and time window on an AMap map, next to
 * their live position. Tapping the show-trail button posts an encrypted request built from the
 * date, the HH:mm fields and the interval choice. TrailResponseListener hands the reply to
 * processTrail, which merges repeated positions; it then draws one numbered marker per point, fits
 * the camera with zoomToTrail and selects the first point through showPoint. showPoint highlights
 * one point, lists its time ranges and asks for an address, which the geocode listener set in
 * onCreateView writes into the panel. gpsList, trailMarkers and each marker's ShareInfo share one
 * numbering, so a marker tap maps back to its list entry, and loadOnce redraws geofence circles
 * whenever the fragment turns visible or a trail loads.
 */
package com.evletix.fwatch.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.data.ShareInfo;
import com.evletix.fwatch.data.LbsGps;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.data.api.GetTrailReq;
import com.evletix.fwatch.data.api.GetTrailRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import net.grandcentrix.tray.AppPreferences;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TimeUtil;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Implements LocationUpdatable so the host can push live positions through updateLocation; these
 * feed only the focus button and the first camera move, never the trail itself.
 */
public final class TrailFragment extends MapBaseFragment implements LbsActivity.LocationUpdatable {
	
	/**
	 * Set in onAttach and cleared in onDetach; the response listener checks it for null and for
	 * LbsActivity before touching the progress dialog, because a reply can arrive after detach.
	 */
	private Activity				   hostActivity;
	
	private AMap					   map;
  	private LayoutInflater inflater;
  	/**
  	 * Last live position from updateLocation; the focus button pans here when no trail is loaded.
  	 */
  	private Double lastLat;
  	private Double lastLng;
  	/**
  	 * Span in metres of the loaded trail's bounding box, set by zoomToTrail; it stays null until a
  	 * trail has been drawn, which makes the focus button skip its trail branch.
  	 */
  	private Double distance;
  	private Integer watchUserId;
  	private GeocodeSearch         geocodeSearch;
	private Marker          locationMarker;
	/**
	 * Accuracy circle of the highlighted point; showPoint removes the previous one before adding a
	 * new one, so this field holds the only one.
	 */
	private Circle          precisionCircle = null;
	/**
	 * Trail markers in the same order as gpsList, so index i of both refers to the same point;
	 * showPoint reaches them as size - index.
	 */
	private ArrayList<Marker>       trailMarkers    = new ArrayList<>();
	/**
	 * Processed trail from processTrail; the code treats index 0 as the latest point, since each
	 * entry's end time is taken from the entry before it.
	 */
	private ArrayList<LbsGps>  gpsList;
	
	private View            rootView;
	/**
	 * Midpoint of the trail's bounding box, set by zoomToTrail and reused by the focus button.
	 */
	LatLng center;
	Context  context;
	
	EditText              startDateText;
	EditText              startTimeText;
	EditText              endTimeText;
	
	private RadioGroup    intervalGroup;
	/**
	 * Sampling interval in minutes, sent unchanged in GetTrailReq; the radio listener keeps it at
	 * "1", "5" or "30".
	 */
	String             intervalMinutes = "1";
	
	private View          locationPanel;
	TextView               cityText;
	TextView               locationText;
	TextView                locationTimeText;
	TextView                 precisionText;
	private View          scrollLocation;
	
	/**
	 * True while the settings panel is collapsed into its date and time summary; the map touch and
	 * show-trail handlers read it so the summary's click listener is installed only when
	 * collapsing.
	 */
	boolean               trailPanelOpen = false;
	
	/**
	 * Last trail request, kept so a new query can cancel one still running before its reply
	 * overwrites the map.
	 */
	TypedJsonRequest<GetTrailRsp>   request;
	private RailDao     database;
	
	/**
	 * Zero-padded date parts of the chosen day; they seed the date picker, which needs the month
	 * back as a 0-based value.
	 */
	String                year;
	String                month;
	String                day;
	/**
	 * Today's date as zero-padded year-month-day; the fixed width makes String.compareTo order
	 * dates correctly, so the date picker can reject future days.
	 */
	String                today;
	
	/**
	 * Lets updateLocation centre the camera on the first live position only, so later positions
	 * don't pull the camera away while the user browses.
	 */
	private boolean       firstLocate     = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.hostActivity = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		this.hostActivity = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.context = getActivity();
		// Built once per fragment instance and reused when the view is created again; its listener
		// is attached inside the one-time inflation block below.
		if (geocodeSearch == null)
			geocodeSearch = new GeocodeSearch(context);
		// Read on every call, so the watched user id follows the current arguments even when the
		// cached view is reused.
		this.watchUserId = getArguments().getInt("watch_userid");
		this.inflater = inflater;
		
		// The inflated view is cached in rootView; later calls skip all setup and only detach it
		// from its old parent before returning it.
		if (rootView==null) {
			rootView = inflater.inflate(R.layout.fragment_trail, null);
			TitleBar titleBar = new TitleBar(hostActivity, rootView.findViewById(R.id.ll_title_root));
			titleBar.setTitle(this.getTitleRes());
			
			startDateText     = (EditText)rootView.findViewById(R.id.txt_startTime);
			startTimeText     = (EditText)rootView.findViewById(R.id.et_starttime);
			endTimeText       = (EditText)rootView.findViewById(R.id.et_endtime);
			
			locationPanel     = rootView.findViewById(R.id.location_panel);
			cityText          = (TextView)rootView.findViewById(R.id.txt_location_city);
			locationText      = (TextView)rootView.findViewById(R.id.txt_location);
			locationTimeText  = (TextView)rootView.findViewById(R.id.txt_location_time);
			precisionText     = (TextView) rootView.findViewById(R.id.txt_precision);
			scrollLocation    = rootView.findViewById(R.id.scroll_location);
			
			intervalGroup     = (RadioGroup)rootView.findViewById(R.id.radioGroup);
			// initMap comes from MapBaseFragment; every listener below uses this map, so it has to
			// be set before them.
			map = super.initMap(savedInstanceState, rootView);
			Calendar calendar = Calendar.getInstance();
			int y     = calendar.get(Calendar.YEAR);
			int mon   = calendar.get(Calendar.MONTH) + 1;
			int d     = calendar.get(Calendar.DAY_OF_MONTH);
			int hour  = calendar.get(Calendar.HOUR_OF_DAY);
			int min   = calendar.get(Calendar.MINUTE);
			// Each field is padded to two digits, so month 3 becomes "03": the date string keeps a
			// fixed width for string comparison, and the HH:mm text matches the substring parsing
			// in timeClickListener.
			String m  = null;
			if (mon < 10)
				m = "0" + Integer.toString(mon);
			else
				m = Integer.toString(mon);
			String dy = null;
			if (d < 10)
				dy = "0" + Integer.toString(d);
			else
				dy = Integer.toString(d);
			String hr = null;
			if (hour < 10)
				hr = "0" + Integer.toString(hour);
			else
				hr = Integer.toString(hour);
			String mi = null;
			if (min < 10)
				mi = "0" + Integer.toString(min);
			else
				mi = Integer.toString(min);
			today = (Integer.toString(y) + "-" + m + "-" + dy).trim();
			startDateText.setText(today);
			// The default window runs from midnight to the current minute of today.
			startTimeText.setText("00:00");
			endTimeText.setText(hr + ":" + mi);
			year = Integer.toString(y);
			month = m;
			day = dy;
			rootView.findViewById(R.id.btn_focus).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(map==null || mapView == null){
						return;
					}
					// With a loaded trail, the camera pans to the trail centre and only after that
					// animation finishes zooms to the level for its span; a cancelled pan leaves
					// the zoom unchanged.
					if(gpsList!=null && gpsList.size()>0){
						if (distance != null) {
							map.animateCamera(CameraUpdateFactory.changeLatLng(center), new AMap.CancelableCallback() {
								
								@Override
								public void onFinish() {
									map.animateCamera(CameraUpdateFactory.zoomTo(zoomForDistance(distance)));
								}
								
								@Override
								public void onCancel() {
								
								}
							});
						}
					}else{
						// Without a trail, the camera pans to the last live position at the
						// current zoom, and nothing happens before the first position arrives.
						if(lastLat!=null && lastLng!=null){
							LatLng latLng = new LatLng(lastLat, lastLng);
							map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
						}
					}
				}
			});
			
			map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
				public boolean onMarkerClick(Marker marker) {
					// Trail markers carry a ShareInfo with title and text set; the highlight
					// marker made by showPoint has only shareType, so tapping it returns without
					// selecting anything. shareType is the point's number, counted from the end of
					// gpsList.
					ShareInfo shareInfo = (ShareInfo) marker.getObject();
					if (shareInfo == null || shareInfo.shareText == null || shareInfo.shareTitle == null)
						return false;
					int t = shareInfo.shareType;
					showPoint(t);
					// Returning false leaves the tap to the map's default marker handling as well.
					return false;
				}
			});
			map.setOnMapTouchListener(new AMap.OnMapTouchListener() {
				
				public void onTouch(MotionEvent event) {
					// On the first touch-down while the settings panel is open, it collapses into
					// a summary of the chosen date and times; tapping the summary reopens the
					// panel and clears the flag.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (!trailPanelOpen) {
							final View trailShow = rootView.findViewById(R.id.trail_toshow);
							final View trailSet = rootView.findViewById(R.id.trail_toset);
							final TextView tv_date_show = (TextView) rootView.findViewById(R.id.tv_date_show);
							final TextView tv_time_show = (TextView) rootView.findViewById(R.id.tv_time_show);
							trailShow.setVisibility(View.VISIBLE);
							trailSet.setVisibility(View.GONE);
							tv_date_show.setText(startDateText.getText().toString());
							tv_time_show.setText(startTimeText.getText().toString() + " -- " + endTimeText.getText().toString());
							trailShow.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									trailShow.setVisibility(View.GONE);
									trailSet.setVisibility(View.VISIBLE);
									trailPanelOpen = false;
								}
							});
						}
						// Set on every touch-down, so later touches don't rebuild the summary.
						trailPanelOpen = true;
					}
				}
			});
			geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
				@Override
				public void onRegeocodeSearched(RegeocodeResult result, int arg1) {
					String city = null;
					String region = null;
					String desc = null;
					// With POIs, the description is the formatted address plus the "near" text;
					// with none, the city and district still show but the description becomes the
					// no-location text.
					if (result != null && result.getRegeocodeAddress() != null) {
						RegeocodeAddress ad = result.getRegeocodeAddress();
						if (ad != null && ad.getPois() != null && ad.getPois().size() > 0) {
							city = ad.getCity();
							region = ad.getDistrict();
							desc = ad.getFormatAddress() + getResources().getString(R.string.near) ;
						} else {
							city = ad.getCity();
							region = ad.getDistrict();
							desc = getResources().getString(R.string.find_no_location);
						}
					} else {
						// With no result, the city reads the no-result text and the region is
						// empty, so the line below shows that text followed by the separator.
						desc = getResources().getString(R.string.find_no_result);
						region = "";
						city = getResources().getString(R.string.find_no_result);
						cityText.setText(city);
					}
					// A formatted address can come back empty; the no-location text takes its
					// place.
					if(TextUtils.isEmpty(desc)){
						desc = getResources().getString(R.string.find_no_location);
					}
					cityText.setText(city + "·" + region);
					locationText.setText(desc);
				}
				@Override
				public void onGeocodeSearched(GeocodeResult arg0, int arg1) {
				}
			});
	
			startDateText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Picker months are 0-based, so the stored 1-based month is lowered by one on
					// the way in and raised by one on the way out.
					new DatePickerDialog(hostActivity, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							TrailFragment.this.year = Integer.toString(year);
							TrailFragment.this.month = Integer.toString(monthOfYear + 1);
							TrailFragment.this.day = Integer.toString(dayOfMonth);
							// Both parts get a leading zero below 10 so the result matches today's
							// fixed-width form before the comparison.
							if (monthOfYear + 1 < 10)
								month = "0" + month;
							if (dayOfMonth < 10)
								TrailFragment.this.day = "0" + day;
							String getdate = TrailFragment.this.year + "-" + month + "-" + TrailFragment.this.day;
							
							// A date later than today is refused with a toast and the field keeps
							// its old value.
							if ((getdate.compareTo(today)) > 0)
								showToast(R.string.no_future_data);
							else
								startDateText.setText(getdate);
						}
					}
							,Integer.parseInt(year)
							 ,Integer.parseInt(month) - 1
							 ,Integer.parseInt(day)
					).show();
				}
			});
			rootView.findViewById(R.id.btn_showtrail).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The detail panel goes back to its placeholder labels before a new query.
					locationTimeText.setText(R.string.location_time);
					precisionText.setText(R.string.accuracy);
					cityText.setText(R.string.city_message);
					locationText.setText(R.string.location_message);
				
					
					// Empty start or end text stops here with a toast and nothing is sent.
					if ((startTimeText.getText().toString().trim()).equals("") || (endTimeText.getText().toString().trim().equals(""))
							    || (endTimeText.getText() == null)||  (startTimeText.getText() == null))
						{
						  showToast( R.string.start__end_time_null);
						}
					else {
						// The end is widened to :59 and the start to :00, so equal minutes still
						// pass: 10:15 to 10:15 compares 10:15:59 with 10:15:00 and is accepted.
						// Both are HH:mm:ss strings, so compareTo orders them by time.
						String enddate = (endTimeText.getText().toString() + ":59");
						String startdate = appendZeroSeconds(startTimeText.getText().toString());
						if ((enddate.compareTo(startdate)) < 0)
							showToast(R.string.start_before_end);
						else {
							String date = startDateText.getText().toString();
							String start_time = appendZeroSeconds(startTimeText.getText().toString());
							String end_time = endTimeText.getText().toString() + ":59";
							String intval = intervalMinutes;
							if (start_time.equals("") || end_time.equals(""))
								showToast(R.string.set_time);
							else {
								// Credentials and the session token come from the UserManager
								// singleton and go into the request body with the watched user id,
								// date, time bounds and interval.
								String mobile = UserManager.getInstance().mobile;
								Integer    userId   = UserManager.getInstance().userId;
								String password = UserManager.getInstance().password;
								Integer    watcheId = getArguments().getInt("watch_userid");
								
								// A request still in flight is cancelled so only the newest
								// query's reply is handled.
								if (request != null)
				                    request.cancel();
				                TrailResponseListener trailResponseListener = new TrailResponseListener();
								
				                String token = UserManager.getInstance().token;
								String url = ServerConfig.getTrailUrl;
								
								// Posted with AesUtil's encryption headers and a
								// SessionKeyJsonBody; the reply is parsed into GetTrailRsp and
								// handed to a fresh TrailResponseListener.
								request = new TypedJsonRequest<GetTrailRsp>(url, GetTrailRsp.class)
										  .setMethod(HttpMethods.Post)
										  .setHeaders(AesUtil.buildEncryptHeaders())
					                      .setHttpBody(new SessionKeyJsonBody(new GetTrailReq(mobile, password, userId, token, watcheId, start_time, end_time, date, intval)))
					                      .setHttpListener(trailResponseListener);
								// The shared client in LiteHttpHolder is created on first use from
								// the application context, with network detection, statistics, a
								// timeout pair of 30000 and 180000 milliseconds and two default
								// retries; once it exists the outer check skips all of this and it
								// is reused as it is.
								if (LiteHttpHolder.client == null) {
									Context appContext = FWApplication.getAppContext();
									if (LiteHttpHolder.client == null) {
										LiteHttpHolder.client = LiteHttp.newApacheHttpClient(new HttpConfig(appContext)
												.setDebugged(false)
												.setDetectNetwork(true)
												.setDoStatistics(true)
												.setUserAgent("Mozilla/5.0 (...)")
												.setTimeOut(30000, 180000)
												.setDefaultMaxRetryTimes(2));
									} else {
										LiteHttpHolder.client.getConfig()
												.setDebugged(false)
												.setDetectNetwork(true)
												.setDoStatistics(true)
												.setUserAgent("Mozilla/5.0 (...)")
												.setTimeOut(30000, 180000)
												.setDefaultMaxRetryTimes(2);
									}
								}
				                LiteHttpHolder.client.executeAsync(request);
							}
							// After sending, the settings panel collapses into the summary the
							// same way a map touch does.
							if (!trailPanelOpen) {
								final View trailShow = rootView.findViewById(R.id.trail_toshow);
								final View trailSet = rootView.findViewById(R.id.trail_toset);
								final TextView tv_date_show = (TextView) rootView.findViewById(R.id.tv_date_show);
								final TextView tv_time_show = (TextView) rootView.findViewById(R.id.tv_time_show);
								trailShow.setVisibility(View.VISIBLE);
								trailSet.setVisibility(View.GONE);
								tv_date_show.setText(startDateText.getText().toString());
								tv_time_show.setText(startTimeText.getText().toString() + " -- " + endTimeText.getText().toString());
								trailShow.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										trailShow.setVisibility(View.GONE);
										trailSet.setVisibility(View.VISIBLE);
										trailPanelOpen = false;
									}
								});
							}
							trailPanelOpen = true;
					  }
					}
				}
			});
			
			intervalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Only the three known buttons change the value; any other id leaves it as it
					// was.
					if (checkedId == R.id.radioButton1) {
						intervalMinutes = "1";
					} else if (checkedId == R.id.radioButton2) {
						intervalMinutes = "5";
					} else if (checkedId == R.id.radioButton3) {
						intervalMinutes = "30";
					}
				}
			});
			// The listener is attached first, so this click checks the first button and sets the
			// initial value to "1" through it.
			rootView.findViewById(R.id.radioButton1).performClick();
			
			// Both time fields share one listener, which tells them apart by view id.
			startTimeText.setOnClickListener(timeClickListener);
			endTimeText.setOnClickListener(timeClickListener);
			
		}
		// A reused rootView may still hang on the container of an earlier creation; removing it
		// avoids adding a view that already has a parent.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent!=null){
			parent.removeView(rootView);
	    }
		return rootView;
	}
	
	private View.OnClickListener timeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Both branches parse the field's current HH:mm text as the dialog's start value:
			// characters 0 to 2 give the hour and 3 to 5 the minute, so the field must hold the
			// zero-padded form this file always writes. The dialog runs in 24-hour mode.
			switch (view.getId()) {
				case R.id.et_starttime:{
					String currentTime = startTimeText.getText().toString().trim();
					TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Chosen values are padded back to HH:mm, so 7 and 5 become "07:05",
							// keeping the form that the parser above and the request need.
							String h = Integer.toString(hourOfDay);
							if (hourOfDay < 10) h = "0" + h;
							String m = Integer.toString(minute);
							if (minute < 10) m = "0" + m;
							startTimeText.setText(h + ":" + m);
						}
					}
							, Integer.parseInt(currentTime.substring(0, 2))
							, Integer.parseInt(currentTime.substring(3, 5))
							, true
					);
					dialog.show();
					
				}
				break;
				case R.id.et_endtime: {
					String currentTime = endTimeText.getText().toString().trim();
					TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							String h = Integer.toString(hourOfDay);
							if (hourOfDay < 10) h = "0" + h;
							String m = Integer.toString(minute);
							if (minute < 10) m = "0" + m;
							endTimeText.setText(h + ":" + m);
						}
					}
							, Integer.parseInt(currentTime.substring(0, 2))
							, Integer.parseInt(currentTime.substring(3, 5))
							, true
					);
					dialog.show();
				}
				break;
			}
		}
	};
	/**
	 * Works on the given list in place and returns that same object, also stored in gpsList.
	 * Points without a time go first, then runs of equal coordinates merge, time ranges are set,
	 * points are numbered, repeats elsewhere fold in as MoreTime entries and each point gets its
	 * largest precision. Returns null for a null list.
	 */
	private ArrayList<LbsGps> processTrail(ArrayList<LbsGps> gpsList) {
		if ( gpsList == null) return null;
			// Removing shifts later items down, so i steps back to look at the same index again.
			for (int i = 0; i < gpsList.size(); i++) {
				LbsGps lbsA = gpsList.get(i);
				if (CommonUtils2.isNullOrEmpty(lbsA.getTime())) {
					gpsList.remove(i);
					i--;
				} else {
					lbsA.setStart_time(lbsA.getTime());
				}
			}
			// merge consecutive points at the same position
			for (int i = gpsList.size() - 1; i > 0; i--) {
				// Walks from the end toward the front. When entry i-1 has the same coordinates as
				// entry i, i takes i-1's time as its end and i-1 is removed, so a run collapses
				// into its last-indexed entry: equal entries at 0, 1 and 2 leave the one from
				// index 2 with index 0's time as end. Otherwise i's end is the first 19 characters
				// of i-1's time.
				LbsGps lbsA = gpsList.get(i);
				if ((gpsList.get(i - 1).getLat().equals(lbsA.getLat())) && (gpsList.get(i - 1).getLng().equals(lbsA.getLng()))) {
					lbsA.setEnd_time(gpsList.get(i - 1).getTime());
					gpsList.remove(i - 1);
				} else {
					lbsA.setEnd_time((gpsList.get(i - 1).getTime()).substring(0, 19));
				}
			}
			// The first entry's range starts at its own time and ends at the query's end moment,
			// or at the current time when that end is later, compared as strings.
			if (gpsList != null && gpsList.size() > 0) {
				gpsList.get(0).setStart_time((gpsList.get(0).getTime()).substring(0, 19));
				String endtime = appendZeroSeconds(endTimeText.getText().toString().trim());
				String end = startDateText.getText().toString().trim() + " " + endtime;
				String now = TimeUtil.getNowString();
				if (end.compareTo(now) > 0) {
					gpsList.get(0).setEnd_time(now);
				} else {
					gpsList.get(0).setEnd_time(end);
				}
			}
			// Numbers run backwards from the size: with 4 entries, index 0 gets 4 and index 3 gets
			// 1. showPoint and the markers' ShareInfo rely on number = size - index.
			for (int i = 0; i < gpsList.size(); i++) {
				int po = gpsList.size() - i;
				gpsList.get(i).setPosition(po);
			}
			// A time longer than 19 characters is treated as holding both ends of a range: the
			// first 19 characters become the start and the last 19 the end, replacing the values
			// set above.
			for (int i = 0; i < gpsList.size(); i++) {
				LbsGps lbsS = gpsList.get(i);
				int size = lbsS.getTime().length();
				if (!(size > 19))
					continue;
				String start = lbsS.getTime().substring(0, 19);
				String end    = lbsS.getTime().substring(size - 19, size);
				lbsS.setStart_time(start);
				lbsS.setEnd_time(end);
			}
			// fold repeated positions into one point with extra time ranges
			if (gpsList.size() > 1) {
				// Entry j's range, number and precision are stored on entry i as a MoreTime, and j
				// is removed; i steps back after each match and the scan stops once i drops below
				// zero.
				for (int i = gpsList.size() - 1; i >= 0 ; i--) {
					for (int j = gpsList.size() - 1; j >= 0 ; j--) {
						LbsGps lbsa = gpsList.get(i);
						LbsGps lbsb = gpsList.get(j);
						if ((lbsa.getLat().equals(lbsb.getLat())) && (lbsa.getLng()).equals(lbsb.getLng()) && (j != i)) {
							LbsGps.MoreTime moretime = new LbsGps.MoreTime();
							moretime.setMore_end_time(lbsb.getEnd_time());
							moretime.setMore_start_time(lbsb.getStart_time());
							moretime.setMore_position(lbsb.getPosition());
							moretime.setPrecision(lbsb.getPrecision());
							lbsa.getMoreTimes().add(moretime);
							gpsList.remove(j);
						i--;
						if (i < 0) break;
						}
					}
				}
			}
			// Max precision starts at the point's own precision and rises to the largest among its
			// MoreTime entries; showPoint uses it as the radius of the accuracy circle.
			for (int i = 0; i < gpsList.size(); i++) {
				LbsGps lbs = gpsList.get(i);
				lbs.setMaxPrecision(lbs.getPrecision());
				if ((lbs.getMoreTimes()).size() > 0) {
					ArrayList<LbsGps.MoreTime> moretimes = lbs.getMoreTimes();
					for (int x = 0; x < moretimes.size(); x++) {
						if ((moretimes.get(x).getPrecision()) > (lbs.getMaxPrecision())) {
							lbs.setMaxPrecision(moretimes.get(x).getPrecision());
						}
					}
				}
			}
			this.gpsList = gpsList;
			return gpsList;
	}
	/**
	 * Selects the point numbered index, counted from the end of gpsList, so an index equal to the
	 * size gives entry 0. It fills the detail texts, requests an address, pans to the point, swaps
	 * the plain trail marker for a highlighted one and draws the accuracy circle. It relies on
	 * trailMarkers having the same length and order as gpsList.
	 */
	private void showPoint(final int index) {
		if ( (gpsList != null && gpsList.size() != 0) ) {
			LbsGps lbs  = gpsList.get( gpsList.size() - index );
			Double p    = lbs.getLat();
			Double q    = lbs.getLng();
			String time = lbs.getStart_time() + " -- " + lbs.getEnd_time();
			// Numbers below 10 get a leading zero, so point 7 reads "(07)" before its range; each
			// MoreTime adds one more line in the same form.
			String t    = "(" + (lbs.getPosition() < 10 ? ("0"+Integer.toString(lbs.getPosition())) : Integer.toString(lbs.getPosition()) ) + ")" + time;
			Integer precision = lbs.getMaxPrecision();
			Integer type = lbs.getType();
			ArrayList<LbsGps.MoreTime> moretimes = lbs.getMoreTimes();
			if ((moretimes.size()) > 0) {
				int poll = moretimes.size();
				for (int i = 0; i < poll; i++) {
					String staend = "(" + (moretimes.get(i).getMore_position() < 10 ? ("0"+Integer.toString(moretimes.get(i).getMore_position())) : Integer.toString(moretimes.get(i).getMore_position())) + ")" 
							+ moretimes.get(i).getMore_start_time() + " -- " + moretimes.get(i).getMore_end_time();
					t = t + "\n" + staend;
				}
			}else{
				rootView.findViewById(R.id.txt_location_more_time).setVisibility(View.GONE);
			}
			locationTimeText.setText(t);
			if(precision!=null && precision!=0){
				String precisionLabel = "(" + getResources().getString(R.string.accuracy) + precision + getResources().getString(R.string.mi) + ")";
			}
			// The type line shows where the position came from: 0 wifi, 1 GPS, 2 cell, any other
			// value the unknown text; a null type hides the line.
			if (type==null) {
				precisionText.setVisibility(View.GONE);
			}else {
				precisionText.setVisibility(View.VISIBLE);
				int typeTxt = R.string.unknow;
				switch (type) {
					case 0:
						typeTxt = R.string.wifi_type;
						break;
					case 1:
						typeTxt = R.string.gps_type;
						break;
					case 2:
						typeTxt = R.string.lbs_type;
						break;
				}
				precisionText.setText((getResources().getString(typeTxt)));
			}
			
			LatLng latlng = new LatLng(p, q);
			// The address line shows a waiting text until onRegeocodeSearched fills it; the query
			// uses a 200 metre radius in AMap coordinates.
			cityText.setText("");
			locationText.setText(R.string.location_is_get);
			LatLonPoint point = new LatLonPoint(p, q);
			RegeocodeQuery query = new RegeocodeQuery(point, 200, GeocodeSearch.AMAP);
			geocodeSearch.getFromLocationAsyn(query);
	
			map.animateCamera(CameraUpdateFactory.changeLatLng(latlng));
	
			// The previous highlight's shareType names the trail marker it covered, which is shown
			// again before the highlight is removed.
			if (locationMarker != null) {
				ShareInfo shareInfooo = (ShareInfo) locationMarker.getObject();
				trailMarkers.get(trailMarkers.size() - shareInfooo.shareType).setVisible(true);
				locationMarker.remove();
			}
			
			// The plain marker under the new point is hidden so only the highlight shows there; id
			// 3 adds the extra-times icon and id 2 draws without it.
			trailMarkers.get(trailMarkers.size() - index).setVisible(false);
			BitmapDescriptor markericon = null;
			if  (gpsList.get(gpsList.size() - index).getMoreTimes().size()>0 ) {
				markericon = createMarkerIcon(3, gpsList.get(gpsList.size() - index).getPosition(), 1);
			}  else {
				markericon = createMarkerIcon(2, gpsList.get(gpsList.size() - index).getPosition(), 1);
			}
			MarkerOptions markerOptions = new MarkerOptions().position(latlng).icon(markericon);
			locationMarker = map.addMarker(markerOptions);
			Bundle data = new Bundle();
			data.putSerializable("position", index);
			ShareInfo shareInfo = new ShareInfo();
			shareInfo.shareType = index;
			// Only shareType is set, which makes the marker click listener ignore taps on the
			// highlight.
			locationMarker.setObject(shareInfo);
			if (precisionCircle != null) {
				precisionCircle.remove();
			}
			// The radius is the largest precision found by processTrail.
			Integer  poll = gpsList.get(gpsList.size() - index).getMaxPrecision();
			CircleOptions circleoption = new CircleOptions().center( latlng ).radius(poll).strokeColor(0x9900AAFF).strokeWidth(2f).fillColor(0x2200AAFF);
			precisionCircle = map.addCircle(circleoption);
		}else{
			showToast(R.string.find_no_locationdata);
		}
	}
	/**
	 * Finds the bounding box of the list: p and q end as the lowest and highest latitude, latA and
	 * latB as the lowest and highest longitude. It zooms at once to the level for the box
	 * diagonal, then animates to the box centre, and keeps both results for the focus button. The
	 * list must not be empty.
	 */
	private void zoomToTrail(ArrayList<LbsGps> laList) {
	        LbsGps     n    = laList.get(0);
	        Double p    = n.getLat();
	        Double q    = n.getLat();
			Double latA = n.getLng();
			Double latB = n.getLng();
			for (int i = 0; i < laList.size(); i++) {
				LbsGps lbs = laList.get(i);
				if (lbs.getLat()<p) p = lbs.getLat();
				if (lbs.getLat()>q) q = lbs.getLat();
				if (lbs.getLng()<latA) latA = lbs.getLng();
				if (lbs.getLng()>latB) latB = lbs.getLng();
			}
			// The span is measured corner to corner, from the lowest latitude and longitude to the
			// highest.
			this.distance = getDistance(p, latA, q, latB);
			map.moveCamera(CameraUpdateFactory.zoomTo(zoomForDistance(distance)));
			Double centerlat = (q+p)/2;
			Double centerlon = (latB+latA)/2;
			LatLng centerpoint = new LatLng(centerlat,centerlon);
			this.center = centerpoint;
			map.animateCamera(CameraUpdateFactory.changeLatLng(centerpoint));
	}
    /**
     * Haversine great-circle distance in metres between (p, latA) and (q, latB), the first of each
     * pair a latitude and the second a longitude, on a sphere of radius 6378137 metres.
     */
    private static Double getDistance(Double p, Double latA, Double q, Double latB) {
    	double EARTH_RADIUS = 6378137;
    	p=toRadians(p);
        q=toRadians(q);
        latA = toRadians(latA);
        latB = toRadians(latB);
		double lat=p-q;
		double lon=latA-latB;
		double distance =2 * Math.asin(Math.sqrt(Math
				.pow(Math.sin(lat / 2), 2)
				+ Math.cos(p)
				* Math.cos(q)
				* Math.pow(Math.sin(lon / 2), 2)));
		// Math.round yields a long, so the division by 10000 is done on whole numbers and the
		// value returned carries whole metres.
		distance = Math.round(distance * EARTH_RADIUS*10000)/10000;
		return distance;
    }
    
    private static double toRadians(double q) {
    	return q * Math.PI / 180.0;
    }
    
    /**
     * Maps a span in metres to a zoom level one below the table value: 5000 m falls under 6500 and
     * returns 14, 20000 m returns 12, and anything above 650000 m returns 6. Exactly 325000
     * matches the first of the two ranges that include it and returns 8.
     */
    private static float zoomForDistance(Double distance) {
		float zoom = 0;
		if (distance < 650)
			zoom = 15;
		else if (distance >= 650 && distance < 1300)
			zoom = 15;
		else if (distance >= 1300 && distance < 2600)
			zoom = 15;
		else if (distance >= 2600 && distance < 6500)
			zoom = 15;
		else if (distance >= 6500 && distance < 13000)
			zoom = 14;
		else if (distance >= 13000 && distance < 26000)
			zoom = 13;
		else if (distance >= 26000 && distance < 65000)
			zoom = 12;
		else if (distance >= 65000 && distance < 130000)
			zoom = 11;
		else if (distance >= 130000 && distance < 260000)
			zoom = 10;
		else if (distance >= 260000 && distance <= 325000)
			zoom = 9;
		else if (distance >= 325000 && distance <= 650000)
			zoom = 8;
		else
			zoom = 7;
		return zoom -1;
	}
    /**
     * Renders a marker bitmap from an inflated layout with the point's number as text. id 0 and 1
     * use the plain layout, id 1 also showing the side icon that marks extra time ranges; id 2 and
     * 3 use the selected layout, likewise without and with that icon. type picks background and
     * side image for the plain layout: 0 wifi, 1 GPS, any other value the layout's own look. For
     * id 2 and 3 the three type branches do the same, and any other id returns null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private BitmapDescriptor createMarkerIcon(int id, int index, int type) {
        BitmapDescriptor desc = null;
        
        if (type == 0) {
        	View npl         = inflater.inflate(R.layout.marker_trail_normal, null);
        	View npl_n       = npl.findViewById(R.id.ll_marker);
        	TextView ntv     = (TextView) npl_n.findViewById(R.id.tv_marker);
        	View nimagel     = npl_n.findViewById(R.id.img_more_trail_right);
        	View nimager     = npl_n.findViewById(R.id.img_more_trail_left);
        	
        	View cpl         = inflater.inflate(R.layout.marker_trail_choose, null);
        	View cpl_n       = cpl.findViewById(R.id.ll_marker);
        	TextView ctv     = (TextView) cpl_n.findViewById(R.id.tv_marker);
        	View cimagel     = cpl_n.findViewById(R.id.img_more_trail_right);
        	View cimager     = cpl_n.findViewById(R.id.img_more_trail_left);
        	
        	switch (id) {
        	case 0:
        		nimagel.setVisibility(View.GONE);
        		nimager.setVisibility(View.GONE);
        		ntv.setBackgroundResource(R.drawable.wifi_location);
        		ntv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(npl_n);
        		break;
        	case 1:
        		nimagel.setVisibility(View.VISIBLE);
        		nimager.setVisibility(View.INVISIBLE);
        		((ImageView) nimagel).setImageResource(R.drawable.wifi);
        		ntv.setBackgroundResource(R.drawable.wifi_location);
        		ntv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(npl_n);
        		break;
        	case 2:
        		cimagel.setVisibility(View.GONE);
        		cimager.setVisibility(View.GONE);
        		ctv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(cpl_n);
        		break;
        	case 3:
        		cimagel.setVisibility(View.VISIBLE);
        		cimager.setVisibility(View.INVISIBLE);
        		ctv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(cpl_n);
        		break;
        	}
        } else if (type == 1) {
        	View npl         = inflater.inflate(R.layout.marker_trail_normal, null);
        	View npl_n       = npl.findViewById(R.id.ll_marker);
        	TextView ntv     = (TextView) npl_n.findViewById(R.id.tv_marker);
        	View nimagel     = npl_n.findViewById(R.id.img_more_trail_right);
        	View nimager     = npl_n.findViewById(R.id.img_more_trail_left);
        	
        	View cpl         = inflater.inflate(R.layout.marker_trail_choose, null);
        	View cpl_n       = cpl.findViewById(R.id.ll_marker);
        	TextView ctv     = (TextView) cpl_n.findViewById(R.id.tv_marker);
        	View cimagel     = cpl_n.findViewById(R.id.img_more_trail_right);
        	View cimager     = cpl_n.findViewById(R.id.img_more_trail_left);
        	
        	switch (id) {
        	case 0:
        		nimagel.setVisibility(View.GONE);
        		nimager.setVisibility(View.GONE);
        		ntv.setBackgroundResource(R.drawable.gps_location);
        		ntv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(npl_n);
        		break;
        	case 1:
        		nimagel.setVisibility(View.VISIBLE);
        		nimager.setVisibility(View.INVISIBLE);
        		((ImageView) nimagel).setImageResource(R.drawable.gps);
        		ntv.setBackgroundResource(R.drawable.gps_location);
        		ntv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(npl_n);
        		break;
        	case 2:
        		cimagel.setVisibility(View.GONE);
        		cimager.setVisibility(View.GONE);
        		ctv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(cpl_n);
        		break;
        	case 3:
        		cimagel.setVisibility(View.VISIBLE);
        		cimager.setVisibility(View.INVISIBLE);
        		ctv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(cpl_n);
        		break;
        	}
        } else{
        	View npl         = inflater.inflate(R.layout.marker_trail_normal, null);
        	View npl_n       = npl.findViewById(R.id.ll_marker);
        	TextView ntv     = (TextView) npl_n.findViewById(R.id.tv_marker);
        	View nimagel     = npl_n.findViewById(R.id.img_more_trail_right);
        	View nimager     = npl_n.findViewById(R.id.img_more_trail_left);
        	
        	View cpl         = inflater.inflate(R.layout.marker_trail_choose, null);
        	View cpl_n       = cpl.findViewById(R.id.ll_marker);
        	TextView ctv     = (TextView) cpl_n.findViewById(R.id.tv_marker);
        	View cimagel     = cpl_n.findViewById(R.id.img_more_trail_right);
        	View cimager     = cpl_n.findViewById(R.id.img_more_trail_left);
        	
        	switch (id) {
        	case 0:
        		nimagel.setVisibility(View.GONE);
        		nimager.setVisibility(View.GONE);
        		ntv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(npl_n);
        		break;
        	case 1:
        		nimagel.setVisibility(View.VISIBLE);
        		nimager.setVisibility(View.INVISIBLE);
        		ntv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(npl_n);
        		break;
        	case 2:
        		cimagel.setVisibility(View.GONE);
        		cimager.setVisibility(View.GONE);
        		ctv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(cpl_n);
        		break;
        	case 3:
        		cimagel.setVisibility(View.VISIBLE);
        		cimager.setVisibility(View.INVISIBLE);
        		ctv.setText(Integer.toString(index));
        		desc = BitmapDescriptorFactory.fromView(cpl_n);
        		break;
        	}
        }
		return desc;
    }

	/**
	 * Turns HH:mm into HH:mm:ss with zero seconds, so "08:30" becomes "08:30:00" and compares
	 * directly with times padded with :59.
	 */
	static String appendZeroSeconds(String s){
		return s+":00";
	}
	
	/**
	 * Handles the trail reply; each override ends by calling AccountErrorListener's version.
	 * onStart and onEnd bracket the request with the host's progress dialog.
	 */
	private final class TrailResponseListener extends AccountErrorListener<GetTrailRsp>
	{
		@Override
		public void onStart(AbstractRequest<GetTrailRsp> req)
		{
			if (hostActivity != null && hostActivity instanceof LbsActivity)
				((LbsActivity)hostActivity).showProgressDialog();
			super.onStart(req);
		}
		
		@Override
		public void onEnd(Response<GetTrailRsp> res)
		{
			if (hostActivity != null && hostActivity instanceof LbsActivity)
				((LbsActivity)hostActivity).hideProgressDialog();
			super.onEnd(res);
		}
		
		@Override
		public void onSuccess(GetTrailRsp data, Response<GetTrailRsp> res)
		{
			// The reply may arrive after the fragment has left its activity, so views and
			// resources are touched only while it is added.
			if (isAdded())
			{
				
				// A positive result counts as success; an error message may still come with it and
				// is shown as a toast.
				if (data != null && data.getResult() > 0)
				{
					if (data.getErrMsg() != null)
					    showToast(data.getErrMsg());
					
					locationPanel.setVisibility(View.VISIBLE);
					scrollLocation.setVisibility(View.VISIBLE);
					if(map != null && mapView != null){
						// Clearing removes everything on the map, geofences included, so loadOnce
						// draws them again straight away.
						map.clear();
					}
					loadOnce();
					
					// Dropping the old highlight keeps showPoint from looking up its shareType in
					// the new marker list.
					if (locationMarker != null) {
						locationMarker.remove();
						locationMarker = null;
					}
					// A new list, filled in step with gpsList below.
					trailMarkers = new ArrayList<>();
					gpsList = processTrail(data.getGpsTrail());
					if ( gpsList != null && gpsList.size() != 0 )
					{
						// processTrail shrinks the list it receives in place and returns it, so
						// this loop runs over the merged points. A null type is passed as -1
						// and gets the plain marker icon.
						for (int i = 0; i < data.getGpsTrail().size(); i++) {
							LbsGps     lbs    = gpsList.get(i);
							int        type   = lbs.getType() != null ? lbs.getType() : -1;
							Double     p      = data.getGpsTrail().get(i).getLat();
							Double     q      = data.getGpsTrail().get(i).getLng();
							LatLng     latLng = new LatLng(p, q);
							BitmapDescriptor icon = null;
							if ((lbs.getMoreTimes()).size()> 0){
								icon = createMarkerIcon(1,lbs.getPosition(),type);
							}else{
								icon = createMarkerIcon(0, lbs.getPosition(),type);
							}
							MarkerOptions options = new MarkerOptions().position(latLng).icon(icon);
							Marker marker = map.addMarker(options);
							trailMarkers.add(marker);
							ShareInfo shareInfost = new ShareInfo();
							// shareType equals size - i, the point's number, so a tap calls
							// showPoint with the index that maps back to entry i and marker i.
							shareInfost.shareType = gpsList.size() - i;
							shareInfost.shareTitle = data.getGpsTrail().get(i).getTime();
							shareInfost.shareText = p.toString();
							shareInfost.shareUrl = q.toString();
							marker.setObject(shareInfost);
						}
						// The camera is fitted to the whole trail before a point is selected.
						if(data!=null && data.getGpsTrail().size()>0){
							zoomToTrail(gpsList);
						}else{
							if(((LbsActivity)hostActivity).trailSelected)
								showToast(R.string.find_no_time_data);
						}
						// Passing the size selects entry 0, the point with the highest number.
						showPoint(data.getGpsTrail().size());
				}else{
					showToast(R.string.find_no_locationdata);
				}
				}
				else
				{
					// On an error result the detail panels are hidden; in wifi-only mode the toast
					// also shows the result code.
					locationPanel.setVisibility(View.GONE);
					scrollLocation.setVisibility(View.GONE);
					
					Integer errCode = null;
					String  errMsg = null;
					if (data != null)
					{
						errCode = data.getResult();
						errMsg = data.getErrMsg();
					}
					
					String info = null;
					if (AppState.isWifiOnly())
						info = getResources().getString(R.string.get_history_fail) + "[resutl=" + errCode
								+ ", msg=" + errMsg
								+ "]";
					else
						info = getResources().getString(R.string.get_history_fail) + "[msg=" + errMsg + "]";
					
					
					showToast(info);
				}
			}
			super.onSuccess(data, res);
		}
		
		@Override
        public void onFailure(HttpException e, Response<GetTrailRsp> res)
        {
			// Network failures raise a toast only while the host reports the trail view as
			// selected.
			if (hostActivity != null && hostActivity instanceof LbsActivity
					&& ((LbsActivity)hostActivity).trailSelected)
				showToast(R.string.get_history_netfail);
			super.onFailure(e, res);
		}
	}
	
	/**
	 * Reads the rows through the static RailDao.queryRails. Circles and labels go into
	 * radiusCircles and radiusMarkers so onVisible can remove them before drawing again.
	 */
	private void loadOnce(){
		// Geofences are drawn only when the tray flag "<userId>backdate<watchUserId>" is true. Each row
		// gives the radius from getRadius, the centre from lat and lng, and the
		// label from getRailName.
		boolean flag = new AppPreferences(context).getBoolean(UserManager.getInstance().userId + "backdate" + watchUserId, false);
		if(flag){
			database = FWApplication.getInstance().getRailDao();
	        ArrayList<RailInfo> railList = RailDao.queryRails(watchUserId);
	        for (int  i = 0; i < railList.size(); i++){
	        	RailInfo rail = railList.get(i);
	        	// getRadius holds the radius as text; Integer.parseInt throws for anything that is
	        	// not a plain integer.
	        	int radius = Integer.parseInt(rail.getRadius());
	        	Double  lat = rail.lat;
	        	Double  lng = rail.lng;
	    		LatLng  latLng = new LatLng(lat, lng);
	        	CircleOptions  circleOptions = new CircleOptions().center(latLng).radius(radius).strokeWidth(2f).strokeColor(0xFF13B377).fillColor(0x3F13B377);
				Circle circle = map.addCircle(circleOptions);
				radiusCircles.add(circle);
				
				String name = rail.getRailName();
	    		
	    		// Labels need resources, so they are drawn only while the fragment is attached;
	    		// the circle is drawn either way.
	    		if (isAdded()) {
	        		TextView        title     = new TextView(context);
		        	title.setText(name);
		        	title.setTextSize(18);
		        	title.setTextColor(getResources().getColor(R.color.rail_radius_color));
		        	title.setBackgroundResource(R.color.transparent);
		        	// The label view becomes a bitmap anchored at its middle, so the name sits
		        	// over the fence centre.
		        	BitmapDescriptor desc = BitmapDescriptorFactory.fromView(title);
		        	MarkerOptions markerOptions = new MarkerOptions()
		                                               .position(latLng)
		                                               .icon(desc)
		                                               .draggable(false)
		                                               .anchor((float)0.5, (float)0.5);
		        	Marker         marker  = map.addMarker(markerOptions);
		        	radiusMarkers.add(marker);
	        	}
	    	} 
		}
	}
	private ArrayList<Circle> radiusCircles = new ArrayList<>();
	private ArrayList<Marker> radiusMarkers = new ArrayList<>();
	
	/**
	 * Removes the geofences drawn before and draws them again, so a change of the preference flag
	 * or of the stored rows shows each time the fragment becomes visible.
	 */
	@Override
	protected void onVisible() {
		for (Circle circle : radiusCircles) {
			circle.remove();
		}
		for (Marker marker : radiusMarkers) {
			marker.remove();
		}
		radiusCircles.clear();
		radiusMarkers.clear();
		loadOnce();
		super.onVisible();
	}

	@Override
	public void updateLocation(Double lat, Double lng, Integer prec,
	                           String addr, Integer type) {
		// A position with a missing coordinate is ignored and leaves the last one in place.
		if((lat==null) || (lng==null)){
			return;
		}
		lastLat = lat;
		lastLng = lng;
		// Only the first position that arrives once the map exists moves the camera; later ones
		// are just stored for the focus button.
		if (firstLocate && map != null) {
			firstLocate = false;
			LatLng  latLng = new LatLng(lastLat, lastLng);
			map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
		}
	}
}
