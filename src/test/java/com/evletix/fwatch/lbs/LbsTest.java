/*
 * Drives the location screen opened from the home entry "定位" for the seeded login and watch 20001,
 * against the reset BackendServer. The tests cover the current position and its timed refresh
 * through AlarmManager, and a day's trail with numbered markers. They also cover the location mode
 * buttons, adding, editing and deleting fences with the editor's checks, and fence tracking with
 * its notification and alerts page. Helpers find each page fragment by type, read its map and
 * texts, and drive dates, times and marker taps as a user would. BackendServer.watchFix sets where
 * the watch reports itself before the screen asks, and addFence writes fences straight into
 * RailDao when a test needs them.
 */
package com.evletix.fwatch.lbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.Phone;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.activity.SetRailActivity;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.data.ShareInfo;
import com.evletix.fwatch.data.WatchInfoRsp;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.fragment.AttentionFragment;
import com.evletix.fwatch.fragment.LbsRailFragment;
import com.evletix.fwatch.fragment.LocationFragment;
import com.evletix.fwatch.fragment.TrailFragment;
import com.evletix.fwatch.rs.R;
import com.evletix.fwatch.session.UserManager;
import com.leaking.slideswitch.ToggleButton;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/**
 * The watch's location: current position, the trail of a day, the location mode, geo-fences and
 * fence tracking with arrival and departure alerts, from the home screen's "定位" entry.
 */
@RunWith(RobolectricTestRunner.class)
public class LbsTest {
    private static final LatLng SQUARE = new LatLng(39.9040, 116.3980); // the seed's fix, by 天安门广场
    private static final LatLng STATION = new LatLng(39.9029, 116.4270); // 北京站 in the place table
    /**
     * The seeded watch bound to the 13800000000 login; commands and stored fences are looked up by
     * this id.
     */
    private static final int WATCH = 20001;
    private static final LatLng HOME = new LatLng(39.9120, 116.4160); // the seed trail's home, near no place

    /** Taps the home screen's "定位" entry and returns the location screen it opens. */
    private static LbsActivity open(MainActivity main) {
        // Tapping by the label's text finds the entry wherever it sits in the home layout.
        Phone.tapText(main.getWindow().getDecorView(), main.getString(R.string.lbs_tab_location));
        return Phone.next(LbsActivity.class);
    }

    /** The screen's page of this kind. */
    private static <T extends Fragment> T page(LbsActivity lbs, Class<T> kind) {
        // Returns the first attached fragment of the wanted type; if none is attached, the
        // AssertionError names the missing page.
        for (Fragment f : lbs.getSupportFragmentManager().getFragments()) {
            if (kind.isInstance(f)) {
                return kind.cast(f);
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    private static AMap map(Fragment page) {
        // The page's view must already exist, so this is only called after the page has been
        // created.
        return ((MapView) page.getView().findViewById(R.id.mapView)).getMap();
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void positionShowsOnMapAndHomeAndFocusRefreshesUntilTheAppCloses() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        TextView lastLocation = main.findViewById(R.id.tv_lbs_info);
        // contentEquals compares with the shown CharSequence without turning it into a String
        // first.
        Phone.waitUntil("the home screen's last location", () -> "北京市·天安门广场".contentEquals(lastLocation.getText()));

        LbsActivity lbs = open(main);
        LocationFragment page = page(lbs, LocationFragment.class);
        Phone.waitUntil("the address", () -> text(page, R.id.txt_location).equals("东长安街  天安门广场附近"));
        assertEquals("北京市·东城区", text(page, R.id.txt_location_city));
        assertEquals("GPS定位", text(page, R.id.txt_precision));
        AMap map = map(page);
        // The camera is centred on the fix, and the accuracy circle's radius equals the fix's 30
        // m.
        assertEquals(SQUARE, map.getCameraPosition().target);
        Circle accuracy = map.getCircles().get(0);
        assertEquals(SQUARE, accuracy.getCenter());
        assertEquals(30, accuracy.getRadius(), 0);
        List<Marker> markers = map.getMapScreenMarkers();
        // The head image is the last marker drawn, so it sits on top of the others.
        assertEquals(SQUARE, markers.get(markers.size() - 1).getPosition()); // the head image, on top

        // The watch has walked to the station: Focus asks for a fresh fix and recentres on it.
        BackendServer.watchFix(WATCH, STATION.latitude, STATION.longitude, 20, 1, 0);
        // Focus asks for a fresh fix, which is now the station with a 20 m accuracy.
        page.getView().findViewById(R.id.btn_focus).performClick();
        Phone.waitUntil("the station's address", () -> text(page, R.id.txt_location).equals("毛家湾胡同甲13号  北京站附近"));
        Phone.waitUntil("the camera on the station", () -> STATION.equals(map.getCameraPosition().target));
        assertEquals(20, map.getCircles().get(0).getRadius(), 0);

        // ... and keeps asking every refresh period (120 s from the login answer).
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // The refresh is a repeating alarm; 120000 ms is the 120 s period.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(120000, alarm.getIntervalMs());
        // The fix is moved back to the square before the alarm fires, so a changed address shows
        // that the alarm fetched a new fix.
        BackendServer.watchFix(WATCH, SQUARE.latitude, SQUARE.longitude, 30, 1, 0);
        alarms.fireAlarm(alarm);
        Phone.waitUntil("the square's address again", () -> text(page, R.id.txt_location).equals("东长安街  天安门广场附近"));

        // Leaving the app (its home screen closes) stops the refreshing.
        Phone.screen(main).pause().stop().destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void dayTrailShowsNumberedMarkersAndTappedPointsTimes() {
        Phone.boot();
        BackendServer.reset();
        LbsActivity lbs = open(Phone.login("13800000000", "123456"));
        // The trail tab is used through its page fragment, whose map the assertions below read.
        lbs.findViewById(R.id.lbs_tab_trail).performClick();
        TrailFragment page = page(lbs, TrailFragment.class);
        AMap map = map(page);

        // Yesterday 07:00-18:00, one point per 5 minutes: home 07:30 (07:31 is within 5 minutes),
        // station 08:00, square 12:00, home again 17:00, which folds into the 07:30 marker.
        LocalDate day = LocalDate.now().minusDays(1);
        // Five-minute interval over yesterday's 07:00-18:00, grouped into places as the comment
        // above traces.
        ask(page, day, 5);
        Phone.waitUntil("the trail", () -> numbers(map).size() == 3);
        // numbers() keeps the drawing order, so the markers come out as 3, 2, 1.
        assertEquals(List.of(3, 2, 1), numbers(map));

        // Marker 1 is home. It covers visit 01, from 07:30 to the station at 08:00, and visit 04,
        // from 17:00 to the end of the span at 18:00, so both lines appear.
        tap(page, marker(map, 1));
        String d = day.toString();
        assertEquals("(01)" + d + " 07:30:00 -- " + d + " 08:00:00\n(04)" + d + " 17:00:00 -- " + d + " 18:00:00",
                text(page, R.id.txt_location_time));
        assertEquals("Wi-Fi定位", text(page, R.id.txt_precision));
        // The last circle added is the accuracy circle of the tapped point, which is at home.
        Circle accuracy = map.getCircles().get(map.getCircles().size() - 1);
        assertEquals(HOME, accuracy.getCenter());
        assertEquals(50, accuracy.getRadius(), 0); // the larger of the two visits' accuracy

        // A day with no points at all.
        ask(page, day.minusDays(2), 1);
        Phone.waitUntil("the empty day's message", () -> "这段时间没有定位数据".equals(ShadowToast.getTextOfLatestToast()));
        // The previous query's markers are gone as well.
        assertTrue(numbers(map).isEmpty());
    }

    /** Chooses the date, 07:00-18:00 and the interval, and asks for the trail. */
    private static void ask(TrailFragment page, LocalDate day, int interval) {
        View v = page.getView();
        // Tapping trail_toshow first unfolds the settings if an earlier query folded them away.
        v.findViewById(R.id.trail_toshow).performClick(); // back to the settings if they were folded away
        v.findViewById(R.id.txt_startTime).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from 0, while LocalDate counts them from 1, hence the
        // minus one.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without idling, the chosen date might not have reached the field before the time pickers
        // are opened.
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the choice over through the main thread
        setTime(v, R.id.et_starttime, 7);
        setTime(v, R.id.et_endtime, 18);
        // 1 picks radioButton1, 5 picks radioButton2, and any other value picks radioButton3.
        v.findViewById(interval == 1 ? R.id.radioButton1 : interval == 5 ? R.id.radioButton2 : R.id.radioButton3).performClick();
        v.findViewById(R.id.btn_showtrail).performClick();
    }

    private static void setTime(View v, int field, int hour) {
        // Only whole hours are set: the minute is always 0.
        v.findViewById(field).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the chosen time reach the field before the next step reads
        // or opens anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The numbers of the trail markers on the map, in the order drawn. */
    private static List<Integer> numbers(AMap map) {
        List<Integer> list = new ArrayList<>();
        for (Marker m : map.getMapScreenMarkers()) {
            // Trail markers are the ones carrying a ShareInfo with a non-null shareTitle, and
            // shareType holds their number. Other markers, such as the head image, are skipped.
            if (m.getObject() instanceof ShareInfo && ((ShareInfo) m.getObject()).shareTitle != null) {
                list.add(((ShareInfo) m.getObject()).shareType);
            }
        }
        return list;
    }

    private static Marker marker(AMap map, int number) {
        for (Marker m : map.getMapScreenMarkers()) {
            // The visibility check skips a marker that an earlier tap has hidden behind its
            // highlight.
            if (m.getObject() instanceof ShareInfo && ((ShareInfo) m.getObject()).shareType == number && m.isVisible()) {
                return m;
            }
        }
        throw new AssertionError("no marker " + number);
    }

    /** Brings the marker to the middle of the map (as a pan would) and taps its picture. */
    private static void tap(TrailFragment page, Marker marker) {
        View mapView = page.getView().findViewById(R.id.mapView);
        AMap map = map(page);
        // Centring first puts the marker on screen, so its projected point lies inside the map
        // view.
        map.moveCamera(CameraUpdateFactory.changeLatLng(marker.getPosition()));
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        // The projected point is the marker's position; moving up by half the icon's height puts
        // the touch on the picture.
        float y = p.y - marker.getOptions().getIcon().getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, y, 0));
        assertFalse(marker.isVisible()); // the highlight stands in for it
    }

    /** Opens the location screen on its fence page. */
    private static LbsActivity railPage(MainActivity main) {
        LbsActivity lbs = open(main);
        // The fence page's fragment is reached through this tab before its view is looked up.
        lbs.findViewById(R.id.lbs_tab_rail).performClick();
        return lbs;
    }

    private static boolean selected(ImageButton button) {
        // A missing drawable counts as not selected; otherwise the drawable must have been made
        // from icon_selected.
        return button.getDrawable() != null
                && shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.icon_selected;
    }

    @Test
    public void locationModeIsReadAndChangedAndKeptByTheServer() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        LbsActivity lbs = railPage(main);
        View page = page(lbs, LbsRailFragment.class).getView();
        ImageButton normal = page.findViewById(R.id.ib_lbs_mode_1);
        ImageButton gps = page.findViewById(R.id.ib_lbs_mode_2);
        Phone.waitUntil("the watch's mode", () -> selected(normal));
        assertFalse(selected(gps));

        gps.performClick(); // watch 20001 has GPS (capability 7)
        Phone.waitUntil("the mode set", () -> "定位模式设置成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(selected(gps));
        assertFalse(selected(normal));

        // The screen is destroyed and a new one opened, so the mode shown next comes from the
        // server.
        Phone.screen(lbs).pause().stop().destroy();
        View again = page(railPage(main), LbsRailFragment.class).getView();
        ImageButton gpsAgain = again.findViewById(R.id.ib_lbs_mode_2);
        Phone.waitUntil("the mode read back", () -> selected(gpsAgain));
    }

    @Test
    public void railPageRefusesGpsWithoutCapabilityAndTrackingWithoutFences() {
        Phone.boot();
        BackendServer.reset();
        // 20002 is bound to the same login alongside 20001.
        BackendServer.bindWatch("13800000000", 20002, "爸爸"); // capability 3: no GPS
        MainActivity main = Phone.login("13800000000", "123456");
        FancyCoverFlow watches = main.findViewById(R.id.fancyCoverFlow);
        // The cover flow lists the bound watches. The one with user id 20002 is selected, so the
        // fence page opened next is for that watch.
        for (int i = 0; i < watches.getCount(); i++) {
            if (((WatchInfoRsp) watches.getItemAtPosition(i)).getUserId() == 20002) {
                watches.setSelection(i);
            }
        }
        Phone.waitUntil("the second watch chosen", () -> true);
        View page = page(railPage(main), LbsRailFragment.class).getView();
        ImageButton normal = page.findViewById(R.id.ib_lbs_mode_1);
        Phone.waitUntil("the watch's mode", () -> selected(normal));
        page.findViewById(R.id.ib_lbs_mode_2).performClick();
        // The toast is checked right after the click, with no polling, and the normal mode stays
        // selected.
        assertEquals("这块手表不支持GPS模式", ShadowToast.getTextOfLatestToast());
        assertTrue(selected(normal));

        ToggleButton tracking = page.findViewById(R.id.btn_slide);
        tracking.performClick();
        assertEquals("请先添加围栏", ShadowToast.getTextOfLatestToast());
        // Without a fence, the tracking switch stays off.
        assertFalse(tracking.getToggleState());
    }

    @Test
    public void fenceIsAddedEditedAndDeleted() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        LbsActivity lbs = railPage(main);
        LbsRailFragment rails = page(lbs, LbsRailFragment.class);
        LocationFragment location = page(lbs, LocationFragment.class);
        // The accuracy circle on the position map shows the watch's position has loaded before the
        // editor opens.
        Phone.waitUntil("the watch's position", () -> map(location).getCircles().size() > 0);

        // Add: a place found by name, 500 m, a name.
        rails.getView().findViewById(R.id.add_rail).performClick();
        SetRailActivity set = Phone.next(SetRailActivity.class);
        Phone.waitUntil("the editor's city (from the map's centre)", () -> true);
        ((EditText) set.findViewById(R.id.et_address)).setText("北京站");
        ListView suggestions = set.findViewById(R.id.listview_suggestions);
        Phone.waitUntil("the suggestion", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 1);
        Phone.tapText(suggestions, "北京市  东城区  北京站");
        ((EditText) set.findViewById(R.id.et_rail_name)).setText("学校");
        // radioButton2 is the 500 m radius, as the list below shows.
        set.findViewById(R.id.radioButton2).performClick();
        // Only the add path has its result handed back; the edit below is saved without delivering
        // one.
        save(lbs, set, true);
        assertEquals(List.of("学校", "半径：500米"), Phone.texts(rails.getView().findViewById(R.id.listview_rail)));
        // Adding the first fence turns tracking on.
        assertTrue(((ToggleButton) rails.getView().findViewById(R.id.btn_slide)).getToggleState()); // tracking turned on

        // Drawn on the position map, and on the trail map with a trail.
        lbs.findViewById(R.id.lbs_tab_location).performClick();
        // The fence is drawn as a 500 m circle around the station on the position map.
        assertTrue(hasCircle(map(location).getCircles(), STATION, 500));
        lbs.findViewById(R.id.lbs_tab_trail).performClick();
        TrailFragment trail = page(lbs, TrailFragment.class);
        // Asking for a trail is what puts the fences on the trail map.
        trail.getView().findViewById(R.id.btn_showtrail).performClick();
        Phone.waitUntil("the fence on the trail map", () -> hasCircle(map(trail).getCircles(), STATION, 500));

        // Edit: 1000 m.
        lbs.findViewById(R.id.lbs_tab_rail).performClick();
        Phone.tapText(rails.getView(), "学校");
        SetRailActivity edit = Phone.next(SetRailActivity.class);
        assertEquals("学校", ((EditText) edit.findViewById(R.id.et_rail_name)).getText().toString());
        // radioButton3 is the 1000 m radius.
        edit.findViewById(R.id.radioButton3).performClick();
        save(lbs, edit, false);
        assertEquals(List.of("学校", "半径：1000米"), Phone.texts(rails.getView().findViewById(R.id.listview_rail)));

        // Delete: the list empties and tracking goes off with it.
        rails.getView().findViewById(R.id.ib_delete_rail).performClick();
        // The fence is gone from local storage as well as from the list.
        assertTrue(RailDao.queryRails(WATCH).isEmpty());
        assertFalse(((ToggleButton) rails.getView().findViewById(R.id.btn_slide)).getToggleState());
    }

    /** Taps Save and takes the answer back to the fence page as the phone would. */
    private static void save(LbsActivity lbs, SetRailActivity set, boolean forResult) {
        ((View) set.findViewById(R.id.btn_text)).performClick();
        // Save closes the editor when its checks pass; when a check fails the editor stays open,
        // as fenceChecksRefuseAsWritten shows.
        assertTrue(set.isFinishing());
        if (forResult) {
            shadowOf(lbs).receiveResult(set.getIntent(), shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        }
        // Pausing and resuming take the location screen through the steps of coming back to the
        // front.
        Phone.screen(lbs).pause().resume();
        Phone.waitUntil("the fence page", () -> true);
    }

    private static boolean hasCircle(List<Circle> circles, LatLng center, double radius) {
        for (Circle c : circles) {
            // Centres are compared with LatLng.equals and radii exactly, so a rounded value would
            // not match.
            if (center.equals(c.getCenter()) && c.getRadius() == radius) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void fenceChecksRefuseAsWritten() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        // This stored fence sits on the watch's own fix with a 500 m radius.
        addFence("学校", SQUARE, "500");
        LbsActivity lbs = railPage(main);
        LbsRailFragment rails = page(lbs, LbsRailFragment.class);
        LocationFragment location = page(lbs, LocationFragment.class);
        Phone.waitUntil("the watch's position", () -> map(location).getCircles().size() > 0);

        // A new fence starts at the watch, 300 m.
        rails.getView().findViewById(R.id.add_rail).performClick();
        SetRailActivity set = Phone.next(SetRailActivity.class);
        View saveButton = set.findViewById(R.id.btn_text);
        // Checks run in order: empty name, repeated name, then overlap. Each toast names the first
        // check that fails.
        saveButton.performClick();
        assertEquals("围栏名不能为空。", ShadowToast.getTextOfLatestToast());
        EditText name = set.findViewById(R.id.et_rail_name);
        name.setText("学校");
        saveButton.performClick();
        assertEquals("围栏名字重复，无法添加。", ShadowToast.getTextOfLatestToast());
        name.setText("公园");
        saveButton.performClick();
        // The new fence starts at the watch with 300 m, which lies inside 学校's 500 m circle around
        // the same point.
        assertEquals("围栏存在重叠，无法添加。", ShadowToast.getTextOfLatestToast());
        assertFalse(set.isFinishing());
        // The refused editor stays open, and storage still holds one fence.
        assertEquals(1, RailDao.queryRails(WATCH).size());

        for (int i = 0; i < 4; i++) {
            // Four fences 0.05° of latitude apart (about 5.6 km) from 39.95 northwards bring the
            // total to five.
            addFence("围栏" + i, new LatLng(39.95 + i * 0.05, 116.30), "300");
        }
        rails.getView().findViewById(R.id.add_rail).performClick();
        // With five fences stored, the add button refuses with the limit toast.
        assertEquals("最多只能设置5个围栏", ShadowToast.getTextOfLatestToast());
    }

    /** A fence stored as the fence editor stores it. */
    private static void addFence(String name, LatLng center, String radius) {
        // The radius is stored as text, for example "500", and appUserId is the logged-in user's
        // id, so login must come first.
        RailInfo rail = new RailInfo();
        rail.railName = name;
        rail.lat = center.latitude;
        rail.lng = center.longitude;
        rail.radius = radius;
        rail.watchUserId = WATCH;
        rail.appUserId = UserManager.getInstance().userId;
        // addRail's result is asserted, so a refused insert fails the test here.
        assertTrue(FWApplication.getInstance().getRailDao().addRail(rail, WATCH));
    }

    @Test
    public void trackingRecordsArrivalAndDepartureWithANotification() {
        Phone.boot();
        BackendServer.reset();
        MainActivity main = Phone.login("13800000000", "123456");
        addFence("学校", STATION, "500");
        // The watch went from the square to the station and back within the last two minutes.
        BackendServer.watchFix(WATCH, SQUARE.latitude, SQUARE.longitude, 30, 1, 100);
        BackendServer.watchFix(WATCH, STATION.latitude, STATION.longitude, 20, 1, 60);
        BackendServer.watchFix(WATCH, SQUARE.latitude, SQUARE.longitude, 30, 1, 20);

        LbsActivity lbs = railPage(main);
        ToggleButton tracking = page(lbs, LbsRailFragment.class).getView().findViewById(R.id.btn_slide);
        // Turning tracking on checks the recent fixes against 学校 and yields one arrival and one
        // departure under a single notification.
        tracking.performClick();
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Phone.waitUntil("the fence notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("有小明的进出围栏消息", shadowOf(n).getContentTitle().toString());

        // The alerts page, shown for the first time, lists what was stored since the screen opened.
        lbs.findViewById(R.id.lbs_tab_attention).performClick();
        ListView list = page(lbs, AttentionFragment.class).getView().findViewById(R.id.lv_attention);
        Phone.waitUntil("the alerts", () -> list.getChildCount() == 2);
        List<String> rows = Phone.texts(list);
        // Phone.texts gives three strings per alert row, six for two rows. The departure, which
        // happened last, is listed first.
        assertEquals(6, rows.size());
        assertEquals(List.of("离开提醒", "小明从学校离开了"), rows.subList(0, 2));
        assertEquals(List.of("到离提醒", "小明到达了学校"), rows.subList(3, 5));

        // The notification opens the alerts page.
        Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
        LbsActivity alerts = Robolectric.buildActivity(LbsActivity.class, opened[opened.length - 1]).setup().get();
        assertEquals(rows, Phone.texts(page(alerts, AttentionFragment.class).getView().findViewById(R.id.lv_attention)));

        // Tracking off: the notification goes.
        tracking.performClick();
        Phone.waitUntil("the notification cleared", () -> shadowOf(nm).getAllNotifications().isEmpty());
    }
}
