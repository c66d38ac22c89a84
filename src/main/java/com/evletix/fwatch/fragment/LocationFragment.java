/*
 * Shows one watch's position on an AMap map. updateLocation stores the latest coordinates,
 * accuracy, type and description, and loadOnce redraws the accuracy circle and the head marker,
 * moves the camera and sends a reverse-geocode query; GeocodeListener writes the answer back into
 * the city, address and precision views. onCreateView builds the view and map once and then reuses
 * them, and onVisible clears the map and redraws the position and any saved rails. The focus
 * button starts LocationService at once and then on a repeating alarm, while a bubble overlay is
 * kept over the watch as the camera moves.
 */
package com.evletix.fwatch.fragment;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.TimeUtil;
import com.evletix.fwatch.view.BubbleView;
import com.evletix.fwatch.view.HeadImageOptions;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;

import com.evletix.fwatch.util.DisplayUtils;
import net.grandcentrix.tray.AppPreferences;

/**
 * 地图页面
 */
public final class LocationFragment extends MapBaseFragment implements
        AMap.OnCameraChangeListener, LbsActivity.LocationUpdatable {


    /**
     * Set to the activity in onCreateView and null before that; FocusClickListener and
     * MarkerImageListener use it for preferences and dp conversion.
     */
    Context context;
    TextView cityText;
    TextView addressText;
    TextView precisionText;

    AMap map;
    private Point screenPosition;
    private GeocodeSearch geocodeSearch;

    /**
     * Start coordinates used until an update arrives. They are not 0,0, so moveCameraTo does not
     * skip them.
     */
    Double latitude = 39.90923;
    Double longitude = 116.397428;
    /**
     * Both stay null until updateLocation stores them. GeocodeListener hides the precision line
     * when accuracy is null or zero and when the type is null.
     */
    Integer accuracy = null;
    Integer locationType = null;
    /**
     * Placeholder shown until GeocodeListener replaces city with the geocoded city or the
     * no-result text.
     */
    String city = "地址正在搜索中";
    String district = "";
    String address = "";
    private String locationDesc;
    Marker watchMarker;
    private View rootView;

    //气泡
    private BubbleView bubble;
    /**
     * Half the bubble's side in pixels. The bubble is laid out at twice this size, so offsetting
     * its margins by these halves puts its centre on a given screen point.
     */
    private int bubbleHalfWidth;
    private int bubbleHalfHeight;
    private Circle radiusCircle;
    private TextView timeText;
    private View locationPanel;
    /**
     * Read from the watch_userid argument. startRefreshAlarm does nothing while it is null, and
     * loadOnce draws no marker when no watch has this id.
     */
    Integer watchUserId;
    private RailDao cache;
    private LayoutInflater inflater;
    /**
     * Makes the first accepted camera move jump to the point; every later move animates.
     */
    private boolean firstMove = true;

    /**
     * Centres the map on latLng and keeps the zoom. A point at exactly 0,0 is treated as no
     * position and ignored, as is any call made before the map and mapView exist. For example, the
     * first location after the view is built jumps into place, and the next one slides there.
     */
    void moveCameraTo(LatLng latLng) {
        if (latLng.latitude == 0 && latLng.longitude == 0) {
            return;
        }
        if (map == null || mapView == null) {
            return;
        }
        if (firstMove) {
            firstMove = false;
            map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        } else {
            map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
        }
    }

    /**
     * Starts LocationService once right away, then schedules it to repeat every interval ms from
     * now with an inexact RTC_WAKEUP alarm. Request code 0 with FLAG_UPDATE_CURRENT gives each
     * call the same PendingIntent with fresh extras. Because of that, AlarmManager replaces the
     * earlier schedule instead of adding a second alarm.
     */
    static void startRefreshAlarm(LocationFragment context, int interval) {
        if (context.watchUserId == null) {
            return;
        }
        Intent intent = new Intent(context.context, LocationService.class);
        ArrayList<Integer> watchUserIds = new ArrayList<Integer>();
        ArrayList<WatchInfoRsp> watches = WatchManager.getInstance().watches;
        // Copies every known watch's user id in list order; with no watches the extra is an empty
        // list.
        for (int i = 0; i < watches.size(); i++) {
            watchUserIds.add(watches.get(i).getUserId());
        }
        intent.putExtra("mode", 3);
        intent.putExtra("watchUserId", context.watchUserId);
        intent.putExtra("watchUserIds", watchUserIds);
        PendingIntent pendingIntent = PendingIntent.getService(context.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.context.getSystemService(Context.ALARM_SERVICE);
        context.context.startService(intent);//先启动一遍
        long triggerAtTime = System.currentTimeMillis() + interval;
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerAtTime, interval, pendingIntent);
    }

    /**
     * Renders a view that is not attached to any window. Measuring with UNSPECIFIED lets the view
     * take its natural size, layout places it at that size, and the drawing cache is then copied
     * into a new bitmap.
     */
    static Bitmap viewToBitmap(View markerView) {
        markerView.setDrawingCacheEnabled(true);
        markerView.measure(View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(
                        0,
                        View.MeasureSpec.UNSPECIFIED));
        markerView.layout(0, 0,
                markerView.getMeasuredWidth(),
                markerView.getMeasuredHeight());
        markerView.buildDrawingCache();
        Bitmap bitmapAll = Bitmap
                .createBitmap(markerView.getDrawingCache());
        return bitmapAll;
    }

    /**
     * Redraws the watch from the current fields. The old marker and circle are removed first, so
     * repeated calls leave one of each. The bubble is created only on the first call and then
     * reused. The new marker is added either here, with the default head, or later by
     * MarkerImageListener once the head URL has loaded.
     */
    private void loadOnce() {
        if (map == null || mapView == null) {
            return;
        }
        if (watchMarker != null) {
            watchMarker.remove();
        }
        LatLng latLng = new LatLng(latitude, longitude);

        if (radiusCircle != null) {
            radiusCircle.remove();
        }
        Circle circle = map.addCircle(new CircleOptions().center(new LatLng(latitude, longitude)).radius(accuracy).strokeColor(0x9900AAFF).strokeWidth(2).fillColor(0x2200AAFF));
        radiusCircle = circle;
        if (bubble == null) {
            bubble = new BubbleView(context);
            // For example, if 80 dp converts to 160 px, the bubble is 320 px square and
            // onCameraChange offsets its margins by 160 on each axis.
            bubbleHalfWidth = (int) DisplayUtils.dpToPx(context, 80);
            bubbleHalfHeight = bubbleHalfWidth;

            bubble.setMaxWidth(bubbleHalfWidth);
            bubble.setCoreRadius(0);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.width = bubbleHalfWidth * 2;
            params.height = bubbleHalfWidth * 2;
            bubble.setLayoutParams(params);
            mapView.addView(bubble);
        }

        // inflater is set only in onCreateView. Without it, or without a matching watch, no marker
        // is drawn, but the camera still moves and the geocode query is still sent.
        if (inflater != null) {
            View markerView = inflater.inflate(R.layout.marker_child, null);
            markerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView imView = (ImageView) markerView.findViewById(R.id.iv_child_head);

            WatchInfoRsp watch = WatchManager.getInstance().findWatch(watchUserId);
            if (watch != null) {
                // With a head URL, MarkerImageListener adds the marker after the load ends, on
                // success or failure. Without a URL, the default head is drawn into the marker
                // here.
                if (!CommonUtils2.isNullOrEmpty(watch.getHeadUrl())) {
                    // 异步加载手表头像
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(watch.getHeadUrl(), imView, HeadImageOptions
                            .getDefaultOptions(), new MarkerImageListener(this, markerView, latLng));
                } else {
                    imView.setImageResource(R.drawable.default_watch_head);
                    BitmapDescriptor bd = BitmapDescriptorFactory
                            .fromBitmap(viewToBitmap(markerView));
                    MarkerOptions marker = new MarkerOptions().position(latLng)
                            .icon(bd).setInfoWindowOffset(0, (int) DisplayUtils.dpToPx(context, 160))
                            .setFlat(true);
                    watchMarker = map.addMarker(marker);
                    watchMarker.setToTop();

                }
            }
        }


        moveCameraTo(latLng);
        // The time line shows the description only when it is non-empty; updateLocation has
        // already appended the current time to it.
        if (locationDesc != null && !locationDesc.equals("")) {
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(locationDesc);
        } else {
            timeText.setVisibility(View.GONE);
        }

        LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
        // Asks for addresses within 200 metres of the position in AMap coordinates; the answer
        // arrives later in GeocodeListener.onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);

        geocodeSearch.getFromLocationAsyn(query);
    }


    /**
     * Draws every stored rail for this watch as a circle, with its name as a centred text marker.
     * It does this only when the preference keyed by user id + "backdate" + watch id is true; for
     * example, user 12 and watch 34 give the key 12backdate34. Rails are added on top of whatever
     * is already on the map, so onVisible clears the map first.
     */
    private void drawHistory() {
        if (new AppPreferences(context).getBoolean(UserManager.getInstance().userId + "backdate" + watchUserId, false)) {// 判断是否显示历史圆圈
            cache = FWApplication.getInstance().getRailDao();
            ArrayList<RailInfo> list = RailDao.queryRails(watchUserId);

            for (int i = 0; i < list.size(); i++) {
                RailInfo railInfo = list.get(i);
                // The rail radius is stored as text; a non-numeric value throws
                // NumberFormatException here.
                int radius = Integer.parseInt(railInfo.getRadius());// 获取半径
                LatLng latLng = new LatLng(railInfo.lat,
                        railInfo.lng);
                map.addCircle(new CircleOptions().center(latLng)
                        .radius(radius).strokeWidth(2).strokeColor(0xFF13B377)
                        .fillColor(0x3F13B377));// 画圆
                String text = railInfo.getRailName();
                TextView btn = new TextView(context);
                btn.setText(text);
                btn.setTextSize(18);
                btn.setTextColor(getResources().getColor(
                        R.color.rail_radius_color));
                btn.setBackgroundResource(R.color.transparent);
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                        .fromView(btn);

                // Anchor 0.5, 0.5 puts the centre of the label on the rail's centre.
                MarkerOptions markerOptions = new MarkerOptions().position(latLng)
                        .icon(bitmapDescriptor).draggable(false).anchor(0.5f, 0.5f);
                map.addMarker(markerOptions);
            }

        }
    }

    // #region LocationUpdatable

    @Override
    public final void updateLocation(Double latitude, Double longitude,
                               Integer accuracy, String description, Integer locationType) {
        // A null latitude or longitude hides the panel and the time line and keeps the previous
        // position. Otherwise all five values are replaced together, null accuracy or type
        // included, and the map is redrawn.
        if (latitude != null && longitude != null) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.locationType = locationType;
            this.locationDesc = description;
            if (locationDesc != null && !locationDesc.equals("")) {
                // A non-empty description D becomes D, then " -- ", then TimeUtil.getNowString().
                locationDesc = locationDesc + " -- " + TimeUtil.getNowString();
            }
            if (locationPanel != null) {
                locationPanel.setVisibility(View.VISIBLE);
            }
            if (timeText != null) {
                timeText.setVisibility(View.VISIBLE);
            }
            loadOnce();
        } else {
            if (locationPanel != null) {
                locationPanel.setVisibility(View.GONE);
            }
            if (timeText != null) {
                timeText.setVisibility(View.GONE);
            }


        }

    }

    @Override
    protected final void onVisible() {
        // Redraws only when coordinates, accuracy and a description are all present; accuracy and
        // locationDesc stay null until updateLocation stores them. map.clear() removes the marker,
        // the circle and the rails, and loadOnce and drawHistory then add them back.
        if (latitude != null && longitude != null && accuracy != null && locationDesc != null) {
            if (map != null && mapView != null) {
                map.clear();
                locationPanel.setVisibility(View.VISIBLE);
                loadOnce();
                drawHistory();
            }
        }
        super.onVisible();
    }

    // #endregion

    // #region OnCameraChangeListener

    @Override
    public final void onCameraChange(CameraPosition cameraPosition) {
        // Keeps the bubble centred on the watch. The watch position is projected to screen pixels,
        // and the top-left margins become that point minus the half sizes. For example, a watch at
        // screen point (500, 800) with half size 160 gives margins (340, 640).
        if (bubble != null) {
            screenPosition = map.getProjection().toScreenLocation(new LatLng(latitude, longitude));
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bubble.getLayoutParams();
            params.setMargins(screenPosition.x - bubbleHalfWidth, screenPosition.y - bubbleHalfHeight, 0, 0);
            bubble.setLayoutParams(params);
        }
    }

    @Override
    public final void onCameraChangeFinish(CameraPosition cameraPosition) {
    }

    // #endregion

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view request. getInt returns 0 when watch_userid is missing, and
        // getArguments must not be null here.
        this.context = getActivity();
        this.inflater = inflater;
        watchUserId = getArguments().getInt("watch_userid");
        geocodeSearch = new GeocodeSearch(context);
        // The inflated view and the map are kept for the life of the fragment, so this setup runs
        // once even when onCreateView is called again; the new search gets its listener each time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_location, null);
            TitleBar titleBar = new TitleBar(getActivity(), rootView.findViewById(R.id.ll_title_root));
            titleBar.setTitle(getTitleRes());
            locationPanel = rootView.findViewById(R.id.location_panel);
            cityText = (TextView) rootView.findViewById(R.id.txt_location_city);
            addressText = (TextView) rootView.findViewById(R.id.txt_location);
            precisionText = (TextView) rootView.findViewById(R.id.txt_precision);
            timeText = (TextView) rootView.findViewById(R.id.txt_location_time);
            // initMap also sets mapView, which moveCameraTo and loadOnce check before they draw.
            map = initMap(savedInstanceState, rootView);
            drawHistory();
            //聚焦地图
            rootView.findViewById(R.id.btn_focus).setOnClickListener(new FocusClickListener(this));
            map.setOnCameraChangeListener(this);
        }
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeListener(this));
        // A reused rootView may still be attached to its previous container, so it is detached
        // before being returned; otherwise adding it again would fail because it already has a
        // parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }
}
