/*
 * Lets the user create or edit one circular rail (geofence) for a watch on an AMap map, then save
 * it through RailDao. onCreate reads the watch id, an optional rail name and the device position
 * from the intent. It then loads that stored rail or builds a new RailInfo, and wires up the
 * inputs. Each input handler updates the shared rail object and calls drawCurrentRail to redraw
 * its circle and marker. Typing an address starts a POI search that fills suggestions, and picking
 * a suggestion or tapping the map moves the center. Saving may start LocationService, then
 * finishes with result code 2.
 */
package com.evletix.fwatch.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.service.LocationService;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.util.CommonUtils2;
import net.grandcentrix.tray.AppPreferences;
import com.evletix.player.util.ToastUtil;
import com.evletix.fwatch.view.InputFilterWatcher;
import com.evletix.fwatch.view.LengthLimitWatcher;
import com.evletix.fwatch.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置围栏
 */
public class SetRailActivity extends BaseActivity implements AdapterView.OnItemClickListener, PoiSearch.OnPoiSearchListener {

    private TextView saveButton;
    EditText addressInput, railNameInput;
    private RadioGroup radioGroup;
    MapView mapView;
    AMap map;
    PoiSearch poiSearch;
    /**
     * Display strings for the POI list. Entry i is built from poiItems entry i, so onItemClick can
     * use one position for both lists.
     */
    private List<String> suggestions = new ArrayList<String>();
    private List<PoiItem> poiItems;
    ArrayAdapter<String> suggestionAdapter;
    ListView suggestionList;
    /**
     * Watch id from the intent extra "watch_userid". It defaults to 0 when the extra is absent,
     * and it keys the rail queries and the preference lookup.
     */
    Integer watchUserId;
    private String railName;
    /**
     * Device position from the intent. Both default to 0, and the focus button treats the pair (0,
     * 0) as having no position.
     */
    Double lat;
    Double lng;
    RailDao railDao;
    /**
     * The rail shown and edited here. railId is null for a new rail. getRadius gives the radius
     * in meters.
     */
    RailInfo rail;
    /**
     * Rails already stored for this watch, loaded once in onCreate. drawOtherRails draws them, and
     * they are not reloaded afterwards.
     */
    private ArrayList<RailInfo> rails;
    // 当前围栏圆圈对象
    private Circle currentCircle;
    // 当前围栏中心标识
    private Marker currentMarker;
    /**
     * City passed to each POI search. It starts as a string resource and is replaced when the
     * reverse geocode in onCreate returns a city.
     */
    String city;
    // 是否从搜索下拉框中选中一条信息
    boolean fromSuggestion;
    // 是否是第一次进入地图（用于地图居中显示设备当前位置）
    boolean initialCamera = true;
    /**
     * The listeners below read and write the rail field, so rail must be assigned before any
     * listener fires. That is why the setText and performClick calls come only after rail is set
     * near the end.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_set_rail);
        Intent dataIntent = this.getIntent();
        if (dataIntent != null) {
            watchUserId = dataIntent.getIntExtra("watch_userid", 0);
            railName = dataIntent.getStringExtra("rail_name");
            lat = dataIntent.getDoubleExtra("lat", 0);
            lng = dataIntent.getDoubleExtra("lng", 0);
        }
        city  = getResources().getString(R.string.hangzhou);
        final TitleBar titleBar = new TitleBar(this);
        titleBar.setTitle(R.string.e_rail);
        titleBar.addRightView(R.layout.layout_btn_text);
        saveButton = (TextView) findViewById(R.id.btn_text);
        saveButton.setText(getResources().getString(R.string.save));
        addressInput = (EditText) findViewById(R.id.et_address);
        railNameInput = (EditText) findViewById(R.id.et_rail_name);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        suggestionList = (ListView) findViewById(R.id.listview_suggestions);
        poiItems = new ArrayList<PoiItem>();
        suggestionAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, suggestions);
        mapView = (MapView) findViewById(R.id.mapView);
        // 在activity执行onCreate时执行mapView.onCreate(savedInstanceState)，创建地图
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        map.moveCamera(CameraUpdateFactory.zoomTo(14)); // 缩放级别
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setTiltGesturesEnabled(false);       // 是否允许倾斜手势
        uiSettings.setRotateGesturesEnabled(false);     // 是否允许旋转手势
        // 输入时搜索
        addressInput.addTextChangedListener(new LengthLimitWatcher(addressInput, new InputFilterWatcher(addressInput, new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String text = editable.toString();
                // The suggestion list is hidden and no search runs when the text is empty, the
                // remark_location string, set right after a map tap or on first load
                // (initialCamera), or set from a picked suggestion.
                if (text == null
                        || text.equals("")
                        || initialCamera        // 设置初始化地址信息
                        || fromSuggestion       // 从搜索提示框中选中的
                        || text.equals(getResources().getString(R.string.remark_location))) {
                    suggestionList.setVisibility(View.GONE);
                } else {
                    suggestionList.setVisibility(View.VISIBLE);
                    // 搜索  参数：查询字符串、查询类型、查询城市
                    PoiSearch.Query query = new PoiSearch.Query(text, "", city);
                    query.setPageSize(10);// 设置每页最多返回多少条poiitem
                    query.setPageNum(0);// 设置查第一页
                    query.setCityLimit(true);   // 是否强制限制在当前城市

                    poiSearch = new PoiSearch(SetRailActivity.this, query);
                    poiSearch.setOnPoiSearchListener(SetRailActivity.this);
                    poiSearch.searchPOIAsyn();
                    suggestionList.setAdapter(suggestionAdapter);
                    suggestionList.setOnItemClickListener(SetRailActivity.this);
                }

                // Clearing the text ends the initial state. After a map tap, which sets
                // initialCamera and then clears the text, typing searches again.
                if (text.equals("")) {
                    initialCamera = false;
                }
                // Resets the flag that onItemClick sets just before its setText, so only that one
                // change skips the search.
                fromSuggestion = false;
                rail.address = text;
                drawCurrentRail();
            }
        }, 255), getResources().getInteger(R.integer.rail_addr_limit)));
        railNameInput.addTextChangedListener(new LengthLimitWatcher(railNameInput, new InputFilterWatcher(railNameInput, new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The name is copied before drawCurrentRail, which labels the marker with
                // rail.railName but checks the input box to choose between a label and a pin.
                rail.railName = railNameInput.getText().toString();
                drawCurrentRail();
            }
        }, 255), getResources().getInteger(R.integer.rail_name_limit)));

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            // Radius is kept as a string in meters. drawCurrentRail and the overlap check parse it
            // with Integer.parseInt.
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radioButton1) {
                    rail.radius = "300";
                } else if (checkedId == R.id.radioButton2) {
                    rail.radius = "500";
                } else if (checkedId == R.id.radioButton3) {
                    rail.radius = "1000";
                }
                drawCurrentRail();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                boolean ret = false;
                // A non-null railId means an existing rail is being edited. This path checks the
                // name and overlaps, then updates the row directly.
                if (rail.railId != null) {
                    // Re-reads the stored rails, so the check sees the current rows and not the
                    // list loaded in onCreate. The list includes the rail being edited, which is
                    // skipped by id below.
                    ArrayList<RailInfo> rails = RailDao.queryRails(rail.watchUserId);
                    if (rail.getRailName() == null || rail.getRailName().equals("")) {
                        ToastUtil.show(railDao.context, "围栏名不能为空。");
                    } else {
                        // 与其它围栏重叠时不保存
                        boolean overlap = false;
                        for (int i = 0; i < rails.size(); i++) {
                            // Each point is passed as longitude (lng) and then latitude
                            // (lat). The distance is cut down to whole meters.
                            int d = (int) RailDao.haversineDistance(rails.get(i).lng, rails.get(i).lat, rail.lng, rail.lat);
                            // Two circles overlap when the distance between centers is less than
                            // the sum of the radii. For example, rails of 300 and 500 m with
                            // centers 700 m apart give 700 < 800, so the save is refused. At
                            // exactly 800 m it is allowed.
                            int m = Integer.parseInt(rails.get(i).getRadius()) + Integer.parseInt(rail.getRadius());
                            if (d < m) {
                                if (!rail.railId.equals(rails.get(i).railId)) {
                                    ToastUtil.show(railDao.context, "围栏存在重叠，无法添加。");
                                    overlap = true;
                                    break;
                                }
                            }
                        }
                        // The update is matched on railid, so the name, radius, address and center
                        // can all change without creating a new row.
                        if (!overlap) {
                            ContentValues values = new ContentValues();
                            values.put("watch_userid", rail.watchUserId);
                            values.put("app_userid", rail.appUserId);
                            values.put("rail_name", rail.getRailName());
                            values.put("radius", rail.getRadius());
                            values.put("address", rail.getAddress());
                            values.put("lat", rail.lat);
                            values.put("lng", rail.lng);
                            RailDao.database.update("rail", values, "railid = ?", new String[]{rail.railId});
                            ret = true;
                        }
                    }
                } else {
                    // A new rail is handed to addRail, and its boolean result alone decides
                    // whether the activity closes.
                    ret = railDao.addRail(rail, watchUserId);
                }
                if (ret) {
                    // 根据该手表的设置决定是否启动定位服务
                    boolean isRechargeRail = new AppPreferences(SetRailActivity.this).getBoolean(
                            UserManager.getInstance().userId
                                    + "backdate"
                                    + watchUserId, false);
                    if (isRechargeRail) {
                        Intent intent = new Intent(SetRailActivity.this, LocationService.class);
                        intent.putExtra("mode", 1);
                        intent.putExtra("watchUserId", watchUserId);
                        SetRailActivity.this.startService(intent);
                    }
                    Intent returnIntent = new Intent();
                    // Result code 2 with an empty intent tells the caller that a rail was saved.
                    SetRailActivity.this.setResult(2, returnIntent);
                    finish();
                }
            }
        });

        // 地图点击时设置围栏中心
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Setting initialCamera first makes the setText("") below skip the search. The
                // empty text then sets initialCamera back to false.
                initialCamera = true;
                rail.lat = latLng.latitude;
                rail.lng = latLng.longitude;
                addressInput.setText("");
                drawCurrentRail();
            }
        });
        // 定位到设备
        findViewById(R.id.btn_focus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Does nothing when the device position is missing or exactly (0, 0). The first
                // use jumps the camera; later uses animate it.
                if (lat != null && lng != null && (!lat.equals(0.0) || !lng.equals(0.0)) && map != null && mapView != null) {
                    LatLng latLng = new LatLng(lat, lng);
                    if (initialCamera) {
                        initialCamera = false;
                        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));   // 地图移向指定区域
                    } else {
                        map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
                    }
                }
            }
        });
        railDao = FWApplication.getInstance().getRailDao();
        rails = RailDao.queryRails(watchUserId);
        if (railName != null && !railName.equals("")) {
            // For an existing rail, the address setText runs while initialCamera is still true, so
            // it only redraws and starts no search.
            rail = RailDao.queryRail(watchUserId, railName);
            addressInput.setText(rail.getAddress());
            railNameInput.setText(rail.getRailName());
            // performClick fires the radio listener, which stores the same radius string again and
            // redraws. A radius other than the three values leaves no button checked.
            if (rail.getRadius().equals("300")) {
                findViewById(R.id.radioButton1).performClick();
            } else if (rail.getRadius().equals("500")) {
                findViewById(R.id.radioButton2).performClick();
            } else if (rail.getRadius().equals("1000")) {
                findViewById(R.id.radioButton3).performClick();
            }
        } else {
            // A new rail is centered on the device position from the intent, and its name is the
            // empty string.
            rail = new RailInfo();
            rail.railName = "";
            rail.lat = lat;
            rail.lng = lng;
            rail.appUserId = UserManager.getInstance().userId;
            rail.watchUserId = watchUserId;
            // The radius must be set before the setText below, because its watcher calls
            // drawCurrentRail, which parses the radius.
            findViewById(R.id.radioButton1).performClick();
            addressInput.setText("");
        }
        // Centers the camera on the rail. For a new rail this is the device position, or (0, 0)
        // when the intent had none.
        LatLng latLng = new LatLng(rail.lat, rail.lng);
        map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));   // 地图移向指定区域

        // Draws the other rails once; only the current rail's circle and marker are redrawn later.
        drawOtherRails();

        GeocodeSearch geocodeSearch = new GeocodeSearch(SetRailActivity.this);
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                    // Only the city is taken from the result, and only when an address came back.
                    // Otherwise the default city stays.
                    city = regeocodeResult.getRegeocodeAddress().getCity();
                }
            }
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
            }
        });
        LatLonPoint mLatLonPoint = new LatLonPoint(rail.lat, rail.lng);
        // Reverse-geocodes the rail's starting center within a 200 m range. Later changes of the
        // center do not repeat this lookup.
        RegeocodeQuery query = new RegeocodeQuery(mLatLonPoint, 200, "autonavi");
        geocodeSearch.getFromLocationAsyn(query);
    }

    private void drawOtherRails() {
        // 在地图上绘制出所有其它围栏
        for (int i = 0; i < rails.size(); i++) {
            // Rails are matched by name, so the rail being edited is not drawn twice. For a new
            // rail, any stored rail whose name is empty is also skipped.
            if (!rails.get(i).getRailName().equals(rail.getRailName())) {
                RailInfo lastRail = rails.get(i);
                int r = Integer.parseInt(lastRail.getRadius());
                LatLng latlng = new LatLng(lastRail.lat, lastRail.lng);
                // Other rails use their own stroke and fill colors, unlike the current rail in
                // drawCurrentRail. These circles are never removed while the activity lives.
                CircleOptions co = new CircleOptions().center(latlng).radius(r).strokeWidth(2).strokeColor(-15486089).fillColor(1058255735);
                map.addCircle(co);

                String markerName = lastRail.getRailName();
                TextView textView = new TextView(this);
                textView.setText(markerName);
                textView.setTextSize(18);
                textView.setTextColor(getResources().getColor(R.color.rail_radius_color));
                textView.setBackgroundResource(R.color.transparent);
                // The rail name is turned into a bitmap through a TextView, so the label itself is
                // the marker icon.
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(textView);
                MarkerOptions markerOption = new MarkerOptions()
                        .position(latlng)
                        .icon(bitmapDescriptor)
                        .draggable(false)   // 设置Marker不可拖动
                        .anchor(0.5f, 0.5f);// 设置相对于标点的中心点或者底部中心点的位置
                map.addMarker(markerOption);
            }
        }
        drawCurrentRail();
    }

    /**
     * Replaces the current rail's circle and marker at rail.lat/lng each time it runs; earlier
     * shapes from it are removed first. It throws NumberFormatException if rail.radius is not an
     * integer string.
     */
    final void drawCurrentRail() {
        // 先去除原有的
        if (currentCircle != null) {
            currentCircle.remove();
        }
        int r = Integer.parseInt(rail.getRadius());
        LatLng latlng = new LatLng(rail.lat, rail.lng);
        CircleOptions co = new CircleOptions().center(latlng).radius(r).strokeWidth(2).strokeColor(-16733441).fillColor(1057008383);
        currentCircle = map.addCircle(co);

        String newName = railNameInput.getText().toString();
        // A name in the input box gives a text label. An empty box gives a pin icon.
        if (!CommonUtils2.isNullOrEmpty(newName)) {
            // 显示围栏名
            if (currentMarker != null) {
                currentMarker.remove();
            }
            // If the box has text but rail.railName is empty, the old marker is removed and no new
            // one is added. currentMarker then still points to the removed marker.
            if (rail.getRailName() != null && !rail.getRailName().equals("")) {
                String rail_name = rail.getRailName();
                TextView textView = new TextView(this);
                textView.setText(rail_name);
                textView.setTextSize(18);
                textView.setTextColor(getResources().getColor(R.color.rail_radius_color2));
                textView.setBackgroundResource(R.color.transparent);
                BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromView(textView);
                MarkerOptions markerOption = new MarkerOptions()
                        .position(latlng)
                        .icon(bitmapDescriptor)
                        .draggable(false)   // 设置Marker不可拖动
                        .anchor(0.5f, 0.5f);// 设置相对于标点的中心点或者底部中心点的位置
                currentMarker = map.addMarker(markerOption);
            }
        } else {
            // 显示标识marker
            if (currentMarker != null) {
                currentMarker.remove();
            }
            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                    .fromResource(R.drawable.location);
            MarkerOptions markerOption = new MarkerOptions()
                    .position(latlng)
                    .icon(bitmapDescriptor)
                    .draggable(false)   // 设置Marker不可拖动
                    .anchor(0.5f, 1.0f);// 设置相对于标点的中心点或者底部中心点的位置
            currentMarker = map.addMarker(markerOption);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 在activity执行onResume时执行mapView.onResume ()，重新绘制加载地图
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // 在activity执行onPause时执行mapView.onPause ()，暂停地图的绘制
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 在activity执行onSaveInstanceState时执行mapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 在activity执行onDestroy时执行mapView.onDestroy()，销毁地图
        mapView.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A POI without coordinates cannot become a rail center, so only a message is shown.
        if (poiItems.get(position).getLatLonPoint() == null) {
            showToast(R.string.location_no_message);
        } else {
            // Set before setText so the address watcher hides the list and starts no search.
            fromSuggestion = true;
            addressInput.setText(suggestions.get(position));
            // 光标移至最后
            addressInput.setSelection(addressInput.getText().length());
            suggestionList.setVisibility(View.GONE);
            // The watcher's redraw during setText still used the old center. The new center is
            // stored here and drawCurrentRail runs again below.
            rail.lat = poiItems.get(position).getLatLonPoint().getLatitude();
            rail.lng = poiItems.get(position).getLatLonPoint().getLongitude();
            LatLng latLng = new LatLng(poiItems.get(position).getLatLonPoint().getLatitude(), poiItems.get(position).getLatLonPoint().getLongitude());
            map.animateCamera(CameraUpdateFactory.changeLatLng(latLng));   // 改变地图中心点
            drawCurrentRail();
            // Emptying the list keeps stale entries from showing the next time the list is made
            // visible.
            suggestions.clear();
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int rCode) {
        // rCode is not checked; a null or empty answer leaves poiItems as it was.
        if (poiResult != null && poiResult.getPois() != null) {
            // Only a result with POIs replaces poiItems. Otherwise the previous poiItems are listed
            // again.
            if (poiResult.getPois().size() > 0) {
                poiItems = poiResult.getPois();
            }
        }

        if (suggestions != null && suggestions.size() > 0) {
            suggestions.clear();
            suggestionAdapter.notifyDataSetChanged();
        }
        if (poiItems != null && poiItems.size() > 0) {
            for (int i = 0; i < poiItems.size(); i++) {
                // Each entry is city, district and title separated by two spaces, in the same
                // order as poiItems.
                suggestions.add(poiItems.get(i).getCityName() + "  " + poiItems.get(i).getAdName() + "  " + poiItems.get(i).getTitle());
            }
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only searchPOIAsyn is used in this activity, so this single-item callback has nothing to
     * handle.
     */
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {
    }
}
