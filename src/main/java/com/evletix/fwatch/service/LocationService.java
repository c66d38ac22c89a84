/*
 * Keeps watch positions and geofence state current for a set of watched user ids, driven by the
 * integer "mode" extra of start intents. pollStates maps each watch id to whether periodic trail
 * polling is on. A Handler timer fetches a trail for each enabled id every two minutes, while
 * PollThread and mode 3 fetch current positions. Location replies are broadcast inside the app
 * package and cached in tray preferences, and the cache is replayed when a request fails. Trail
 * replies are walked point by point against stored fences to build enter and exit records, which
 * are saved through RailDao and may raise a notification.
 */
package com.evletix.fwatch.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.fwatch.FWApplication;
import com.evletix.fwatch.activity.LbsActivity;
import com.evletix.fwatch.activity.MainActivity;
import com.evletix.fwatch.data.AttentionRecord;
import com.evletix.fwatch.data.RailInfo;
import com.evletix.fwatch.data.api.GetLocationReq;
import com.evletix.fwatch.data.api.GetLocationRsp;
import com.evletix.fwatch.data.api.GetTrailRsp;
import com.evletix.fwatch.data.crypto.AesUtil;
import com.evletix.fwatch.data.crypto.SessionKeyJsonBody;
import com.evletix.fwatch.data.crypto.TypedJsonRequest;
import com.evletix.fwatch.db.RailDao;
import com.evletix.fwatch.http.AccountErrorListener;
import com.evletix.fwatch.http.LiteHttpHolder;
import com.evletix.fwatch.http.TrailRequests;
import com.evletix.fwatch.session.UserManager;
import com.evletix.fwatch.session.WatchManager;
import com.evletix.fwatch.util.AppState;
import com.evletix.fwatch.util.CommonUtils2;
import com.evletix.fwatch.util.PrefsHelper;
import com.evletix.fwatch.util.ServerConfig;
import com.evletix.fwatch.util.TimeUtil;
import com.evletix.fwatch.util.VibrateHelper;
import com.evletix.fwatch.rs.R;
import com.evletix.player.util.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class LocationService extends Service {

    private static final String TAG = LocationService.class.getSimpleName();
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the service; the timer runnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Stays null until one of the two notification methods fetches it, so cancelAll in onDestroy
     * and onUnbind and cancelNotification do nothing before the first fence notification.
     */
    private NotificationManager nm;
    /**
     * Cleared after the first timer pass that finds entries in pollStates; pollLocation uses the
     * backdated window only while it is still true.
     */
    private boolean firstPoll = true;

    /**
     * Most recent PollThread; a mode 0 command clears the flag of the old one before replacing it.
     */
    private PollThread pollThread;
    /**
     * Watch id to whether the two-minute trail poll is on for it. Every read and write
     * synchronizes on the map itself, and both iterations hold that lock for their whole pass, so
     * commands cannot change it mid-iteration.
     */
    private Map<Integer, Boolean> pollStates;

    /**
     * Guards against posting the timer runnable twice; set on the first start command and cleared
     * in onUnbind, so the next command posts it again.
     */
    private boolean started = false;

    /**
     * Created empty in onCreate and handed to WatchManager after every command.
     */
    private ArrayList<Integer> pendingUserIds;
    /**
     * The list from the most recent mode 0 command; null until one arrives.
     */
    private ArrayList<Integer> watchUserIds;

    /**
     * Records built while one trail reply is processed. TrailCallback replaces it with a new list
     * per reply, and isInsideFence reads it, so each added record changes the state seen by later
     * points.
     */
    private ArrayList<AttentionRecord> fenceEvents;
    /**
     * Fetched from the application on the first start command and kept afterwards.
     */
    private RailDao fenceStore;

    /**
     * Timer pass: fetches a trail for every watch whose flag is true, then reschedules itself.
     * Example: with {12=true, 15=false} only watch 12 gets a request.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (pollStates != null && pollStates.size() > 0) {
                // 定位
                synchronized (pollStates) {
                    Iterator<Entry<Integer, Boolean>> iterator = pollStates.entrySet().iterator();
                    // 对所有希望轮询的
                    while (iterator.hasNext()) {
                        Entry<Integer, Boolean> entry = iterator.next();
                        if (entry.getValue()) {// 需要轮询的
                            pollLocation(entry.getKey());
                        }
                    }
                    // Set only after a non-empty pass, so with an empty map the backdated window
                    // waits for the first pass that has entries.
                    firstPoll = false;
                }
            }

            // Reposts itself even when the map is empty, so the timer keeps ticking every 120 *
            // 1000 = 120000 ms (two minutes) until removeCallbacks in onDestroy or onUnbind.
            handler.postDelayed(this, 120 * 1000);
        }
    };

    /**
     * Hands in-process clients a binder whose public field points at this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        LocalBinder binder = new LocalBinder();
        binder.service = this;
        return binder;
    }

    /**
     * watchUserIds is not created here; only a mode 0 command fills it.
     */
    @Override
    public void onCreate() {
        pendingUserIds = new ArrayList<>();
        fenceEvents = new ArrayList<>();
        pollStates = new HashMap<Integer, Boolean>();
        super.onCreate();
    }

    /**
     * Stops everything this service scheduled: its notifications, the poll thread flag and the
     * pending timer pass.
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (nm != null) {
            nm.cancelAll();
        }
        if (pollThread != null) {
            pollThread.running = false;
        }

        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        super.onDestroy();
    }

    /**
     * Dispatches on the "mode" extra. 0 registers a list of watches and fetches each one's current
     * position. 1 turns polling on and polls at once. 2 turns polling off and clears the
     * notification. 3 fetches a current position without changing state. 4 forgets the watch. Any
     * other value does only the shared steps after the switch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (fenceStore == null) {
            fenceStore = FWApplication.getInstance().getRailDao();
        }

        // A null intent skips all work, including posting the timer, and the method still returns
        // START_NOT_STICKY.
        if (intent != null) {
            Bundle extras = intent.getExtras();

            // A missing "mode" extra reads as 0, the register-list command.
            int mode = extras.getInt("mode", 0);
            switch (mode) {
            case 0:
                watchUserIds = extras.getIntegerArrayList("watchUserIds");
                if (watchUserIds != null) {
                    synchronized (pollStates) {
                        for (int i = 0; i < watchUserIds.size(); i++) {
                            Integer watchUserId = watchUserIds.get(i);
                            // An unknown id is first added as off. The preference read just below
                            // then overwrites the entry either way, so the stored backdate flag
                            // decides the final value.
                            if (pollStates.get(watchUserId) == null) {
                                pollStates.put(watchUserId, false);
                            }
                            net.grandcentrix.tray.AppPreferences pref = new net.grandcentrix.tray.AppPreferences(this);
                            // The key is the logged-in user id, the literal "backdate" and the
                            // watch id; for user 7 and watch 12 it is "7backdate12". A missing key
                            // means off.
                            if (pref.getBoolean(UserManager.getInstance().userId + "backdate" + watchUserId, false)) {
                                pollStates.put(watchUserId, true);
                            } else {
                                pollStates.put(watchUserId, false);
                            }
                        }
                    }

                    // 开始轮询线程
                    if (pollThread != null) {
                        // Only clears the old thread's flag; a thread already inside its pass
                        // finishes that pass.
                        pollThread.running = false;
                    }
                    // The new thread requests the current position of every id now in pollStates,
                    // whether its polling is on or off.
                    pollThread = new PollThread();
                    pollThread.start();
                }
                break;
            case 1:
                // getInt returns 0 when "watchUserId" is missing, so the command then applies to
                // id 0; modes 2, 3 and 4 read it the same way.
                Integer watchUserId1 = extras.getInt("watchUserId");
                synchronized (pollStates) {
                    pollStates.put(watchUserId1, true);
                }
                // Polls right away instead of waiting up to two minutes for the next timer pass.
                pollLocation(watchUserId1);
                break;
            case 2:
                Integer watchUserId2 = extras.getInt("watchUserId");
                synchronized (pollStates) {
                    pollStates.put(watchUserId2, false);
                }
                // 取消通知
                cancelNotification(watchUserId2);
                break;
            case 3:
                Integer watchUserId3 = extras.getInt("watchUserId");
                Boolean needNotify = false;
                // A one-off current-position request; pollStates and notifications stay as they
                // are.
                requestLocation(watchUserId3);
                break;
            case 4:
                int userId = extras.getInt("watchUserId");
                synchronized (pollStates) {
                    // Removing the entry, unlike mode 2 which keeps it as off, also drops the
                    // watch from later PollThread sweeps.
                    pollStates.remove(userId);
                }
                // 取消通知
                cancelNotification(userId);
                break;
            default:
                break;
            }
            // Runs after every command that carried an intent, whatever the mode.
            WatchManager.getInstance().watchUserIds = pendingUserIds;

            // The first command posts the timer with no delay, so its first pass runs as soon as
            // the handler's looper is free; later commands reuse the running timer.
            if (!started) {
                handler.postDelayed(runnable, 0);
                started = true;
            }
        }
        // The system does not restart the service by itself after killing it, unless start intents
        // are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Requests one watch's trail through TrailRequests, passing the time window in minutes as
     * text; TrailCallback handles the reply. Without a logged-in user id nothing is sent.
     */
    private void pollLocation(Integer watchUserId) {
        String mobile = UserManager.getInstance().mobile;
        Integer userId = UserManager.getInstance().userId;
        String password = UserManager.getInstance().password;
        if (userId != null) {
            net.grandcentrix.tray.AppPreferences pref = new net.grandcentrix.tray.AppPreferences(this);
            // The backdated window applies only on the first timer pass. Later passes, and watches
            // without the backdate flag, take the else branch.
            if (pref.getBoolean(UserManager.getInstance().userId + "backdate" + watchUserId, false) && firstPoll) {
                // With no stored backdate time the default is now, which gives a zero window and
                // no request.
                String time = pref.getString(UserManager.getInstance().userId + "backdateTime",
                        TimeUtil.getNowString());

                String cur = TimeUtil.getNowString();

                Date from = TimeUtil.parseDate(time);
                Date to = TimeUtil.parseDate(cur);

                long fromTime = from.getTime();
                long toTime = to.getTime();
                // Integer division drops partial minutes. Example: a backdate time of 10:00:00 and
                // a current time of 10:45:30 give 2730000 ms, and 2730000 / 60000 = 45, so the
                // last 45 minutes are requested; a gap of 59 seconds gives 0.
                int minutes = (int) ((toTime - fromTime) / (1000 * 60));

                // Any non-zero difference is sent; a zero window sends nothing for this watch on
                // this pass.
                if (!Integer.toString(minutes).equals("0")) {
                    TrailRequests.sendGetRailTrailRequest(mobile, password, userId, watchUserId,
                            Integer.toString(minutes), new TrailCallback(watchUserId));
                }
            } else {
                // Two minutes matches the 120-second timer period, so each pass asks for about the
                // span since the previous pass.
                TrailRequests.sendGetRailTrailRequest(mobile, password, userId, watchUserId,
                        Integer.toString(2), new TrailCallback(watchUserId));
            }
        }
    }

    /**
     * Fetches the current position of every registered watch on a worker thread.
     */
    public final class PollThread extends Thread {
        boolean running = true;

        @Override
        public void run() {
            // One sweep only: running is cleared at the end of the first pass, so the loop never
            // repeats. Clearing the flag from outside stops the thread only if it has not yet
            // entered the loop.
            while (running) {
                synchronized (pollStates) {
                    Iterator<Entry<Integer, Boolean>> iterator = pollStates.entrySet().iterator();
                    // 对所有希望轮询的
                    while (iterator.hasNext()) {
                        Entry<Integer, Boolean> entry = iterator.next();
                        // Called for every key regardless of its polling flag, while the
                        // pollStates lock is held; requestLocation hands each request to
                        // executeAsync.
                        requestLocation(entry.getKey());
                    }
                }
                running = false;
            }
        }
    }

    /**
     * Posts one current-position request for a watch; a fresh LocationCallback handles the reply.
     * Does nothing without a logged-in user id.
     */
    private void requestLocation(Integer watchUserId) {
        String mobile = UserManager.getInstance().mobile;
        Integer userId = UserManager.getInstance().userId;
        String password = UserManager.getInstance().password;
        if (userId != null) {
            LocationCallback callback = new LocationCallback(watchUserId);

            String token = UserManager.getInstance().token;
            final String url = ServerConfig.getLocUrl;
            // POST to ServerConfig.getLocUrl with headers from AesUtil.buildEncryptHeaders and a
            // SessionKeyJsonBody wrapping the credentials, session token and watch id;
            // TypedJsonRequest maps the reply to GetLocationRsp.
            TypedJsonRequest<GetLocationRsp> request = new TypedJsonRequest<GetLocationRsp>(url,
                    GetLocationRsp.class).setMethod(HttpMethods.Post)
                    .setHeaders(AesUtil.buildEncryptHeaders())
                    .setHttpBody(new SessionKeyJsonBody(new GetLocationReq(mobile, password,
                            userId, token, watchUserId))).setHttpListener(callback);
            LiteHttpHolder.getClient().executeAsync(request);
        }
    }

    /**
     * Handles one watch's current-position reply, keeping the watch id it was created for.
     */
    private final class LocationCallback extends AccountErrorListener {
        private Integer watchUserId;

        public LocationCallback(Integer watchUserId) {
            this.watchUserId = watchUserId;
        }

        @Override
        public void onStart(AbstractRequest request) {
            Log.i("LocationService", "拉取" + this.watchUserId + "定位");
            super.onStart(request);
        }

        @Override
        public void onSuccess(Object t, Response response) {
            GetLocationRsp resp = (GetLocationRsp) t;

            // A reply counts as a fix only with a positive result and a location object, and lat,
            // lng and precision must also be non-null before anything is broadcast. A positive
            // result with a null coordinate sends neither a fix nor a failure.
            if (resp != null && resp.getBaiduGps() != null && resp.getResult() > 0) {
                Double latOfChild = resp.getBaiduGps().getLat();
                Double lngOfChild = resp.getBaiduGps().getLng();
                Integer precision = resp.getBaiduGps().getPrecision();
                String time = resp.getBaiduGps().getTime();
                Integer type = resp.getBaiduGps().getType();
                if (latOfChild != null && lngOfChild != null && precision != null) {
                    sendLocationBroadcast(LocationService.this, watchUserId, latOfChild,
                            lngOfChild, precision, time, type);

                    // The whole reply is cached as JSON under user id + "location" + watch id, for
                    // example "7location12", so onFailure can replay it.
                    String respString = new Gson().toJson(resp);
                    net.grandcentrix.tray.AppPreferences pref = new net.grandcentrix.tray.AppPreferences(LocationService.this);
                    pref.put(UserManager.getInstance().userId + "location" + watchUserId, respString);
                }
            } else {
                // This path covers a null reply, a missing location object or a result of zero or
                // less; the result and message fall back to null when there is no reply.
                Integer result = (resp != null) ? resp.getResult() : null;
                String errMsg = (resp != null) ? resp.getErrMsg() : null;
                String msg;
                // When AppState.isWifiOnly() is true, the message carries both the result code and
                // the server message, as in "...[resutl=-1, msg=...]"; otherwise it carries only
                // the server message.
                if (AppState.isWifiOnly()) {
                    msg = getResources().getText(R.string.get_watch_location_fail) + "[resutl="
                            + result + ", msg=" + errMsg + "]";
                } else {
                    msg = getResources().getText(R.string.get_watch_location_fail) + "[" + errMsg
                            + "]";
                }
                sendLocationFailure(LocationService.this, watchUserId, msg);
                Log.i(TAG, msg);
            }

            // The base listener is called last, after the broadcast or failure message has been
            // sent.
            super.onSuccess(resp, response);
        }

        @Override
        public void onFailure(HttpException e, Response response) {
            // A failed request replays the last cached reply for this watch as an ordinary fix
            // with isFail false; no failure broadcast is sent.
            net.grandcentrix.tray.AppPreferences pref = new net.grandcentrix.tray.AppPreferences(LocationService.this);
            String respString = pref.getString(UserManager.getInstance().userId + "location" + watchUserId,
                    null);

            Gson gson = new Gson();
            // Gson returns null for a null string, so with nothing cached the check below fails
            // and nothing is sent.
            GetLocationRsp resp = gson.fromJson(respString, GetLocationRsp.class);

            if (resp != null && resp.getBaiduGps() != null && resp.getResult() > 0) {
                Double latOfChild = resp.getBaiduGps().getLat();
                Double lngOfChild = resp.getBaiduGps().getLng();
                Integer precision = resp.getBaiduGps().getPrecision();
                String time = resp.getBaiduGps().getTime();
                Integer type = resp.getBaiduGps().getType();
                if (latOfChild != null && lngOfChild != null && precision != null) {
                    sendLocationBroadcast(LocationService.this, watchUserId, latOfChild,
                            lngOfChild, precision, time, type);
                }
            }
            super.onFailure(e, response);
        }

    }

    /**
     * Same cleanup as onDestroy, plus clearing started so that a later start command posts the
     * timer again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "onUnbind");
        try {
            if (nm != null) {
                nm.cancelAll();
            }

            if (pollThread != null) {
                pollThread.running = false;
            }
        } catch (Exception e) {

        }
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        started = false;

        return super.onUnbind(intent);
    }

    /**
     * Tells whether a watch is inside a named fence. The last record for that watch and fence in
     * fenceEvents decides: type "1" means inside, any other type means outside. With no such
     * record it returns the stored state from RailDao.queryAttentionState; TrailCallback treats a
     * null result as unknown state.
     */
    private static Boolean isInsideFence(LocationService LocationService, Integer watch,
            String model) {
        ArrayList<AttentionRecord> list = new ArrayList<AttentionRecord>();

        for (AttentionRecord r : LocationService.fenceEvents) {
            if (r.railName.equals(model) && r.watchId.equals(watch)) {
                list.add(r);
            }
        }

        // Example: records of types "1" then "0" for this fence give false, because only the last
        // one counts.
        if (list.size() > 0 && list.get(list.size() - 1).type.equals("1")) {
            return true;
        } else if (list.size() > 0) {
            return false;
        } else {
            return RailDao.queryAttentionState(watch, model);
        }
    }

    /**
     * Longitude comes before latitude for both points. The caller passes each fence's
     * lng and lat in those two slots, followed by the trail point's getLng() and
     * getLat().
     */
    private static double haversineDistance(double lon1, double lat1, double lon2, double lat2) {
        // Use toRadian function for conversion
        double lat_1, lon_1, lat_2, lon_2;
        // Degrees to radians, which the haversine terms below need.
        lat_1 = toRadians(lat1);
        lon_1 = toRadians(lon1);
        lat_2 = toRadians(lat2);
        lon_2 = toRadians(lon2);
        // Calculate delta longitude and delta latitude
        double dLon = lon_2 - lon_1;
        double dLat = lat_2 - lat_1;
        // Calculate distance between decimal latitude and longitude
        double e1 = Math.pow(Math.sin(dLat / 2f), 2)
                + (Math.cos(lat_1) * Math.cos(lat_2) * Math.pow(Math.sin(dLon / 2f), 2));
        double distance;
        // Use e1 and Calculate distance
        double c = 2 * Math.asin(Math.sqrt(e1));
        // Equatorial radius in meters, so the result is a great-circle distance in meters on a
        // sphere of that radius.
        int r = 6378137;// 赤道半径(m)
        // Example: a raw distance of 123.456789 m becomes 1234567.89, rounds to the long 1234568,
        // and long division by 10000 yields 123, which is returned as 123.0.
        distance = c * r;

        // Return distance in meters, without the fractional part
        return (Math.round(distance * 10000) / 10000);
    }

    /**
     * Multiplies by pi over 180; the float literal 180f is exactly 180, so 90 degrees gives about
     * 1.5708.
     */
    private static double toRadians(double n) {

        double pi = 3.14159265358979323846;
        double value = n * pi / 180f;
        return value;
    }

    /**
     * Notification ids are the watch id plus 2000, the same offset both show methods use; watch 12
     * maps to 2012.
     */
    private void cancelNotification(int watchUserId) {
        if (nm != null) {
            nm.cancel(watchUserId + 2000);
        }
    }

    /**
     * Broadcasts a fix under action fwatch.ACTION_LOCATION to receivers in this app's package
     * only. Nothing is sent if the id or either coordinate is null; precision, time and type may
     * be null.
     */
    private static void sendLocationBroadcast(LocationService service, Integer watchUserId,
            Double latOfChild, Double lngOfChild, Integer precision, String time, Integer type) {
        if (watchUserId != null && latOfChild != null && lngOfChild != null) {
            Intent intent = new Intent();
            intent.putExtra("isFail", false);
            intent.putExtra("latOfChild", latOfChild);
            intent.putExtra("lngOfChild", lngOfChild);
            intent.putExtra("precision", precision);
            intent.putExtra("time", time);
            intent.putExtra("watchUserIdFromService", watchUserId);
            intent.putExtra("type", type);
            // putExtras merges an empty Bundle, which adds no keys.
            intent.putExtras(new Bundle());
            intent.setPackage(service.getPackageName());
            intent.setAction("fwatch.ACTION_LOCATION");
            service.sendBroadcast(intent);
        }
    }

    /**
     * Failure broadcast on the same action as a fix; receivers tell the two apart by isFail, and
     * the text comes in msg.
     */
    private static void sendLocationFailure(LocationService service, Integer watchUserId,
            String msg) {
        Intent intent = new Intent();
        intent.putExtra("isFail", true);
        intent.putExtra("watchUserIdFromService", watchUserId);
        intent.putExtra("msg", msg);
        intent.setPackage(service.getPackageName());
        intent.setAction("fwatch.ACTION_LOCATION");
        service.sendBroadcast(intent);
    }

    /**
     * Turns one watch's trail reply into fence enter and exit records, saves them and may post a
     * notification.
     */
    private final class TrailCallback extends AccountErrorListener {

        private Integer watchUserId;

        public TrailCallback(Integer watchUserId) {
            this.watchUserId = watchUserId;
        }

        @Override
        public void onStart(AbstractRequest request) {
            super.onStart(request);
        }

        @Override
        public void onEnd(Response response) {
            super.onEnd(response);
        }

        @Override
        public void onSuccess(Object t, Response response) {
            GetTrailRsp resp = (GetTrailRsp) t;
            super.onSuccess(resp, response);
            // Only a positive result is processed; anything else, including a null reply, shows
            // the error as a toast.
            if (resp != null && resp.getResult() > 0) {
                RailDao storeHelper = fenceStore;
                // Fences come from the static RailDao lookup for this watch; with no fences, the
                // inner loop adds no records.
                ArrayList<RailInfo> fences = RailDao.queryRails(watchUserId);
                // A fresh list means isInsideFence sees only records from this reply and otherwise
                // falls back to the database state.
                fenceEvents = new ArrayList<AttentionRecord>();

                // Walk the trail from the oldest point to the newest
                for (int i = resp.getGpsTrail().size() - 1; i >= 0; i--) {
                    // prev_time holds the time of the point at index i - 1, which is walked next,
                    // or the current time for index 0; both it and time go into each record built
                    // for this point.
                    String prev_time = null;
                    if (i > 0) {
                        prev_time = resp.getGpsTrail().get(i - 1).getTime();
                    } else {
                        prev_time = TimeUtil.getNowString();
                    }
                    String time = resp.getGpsTrail().get(i).getTime();

                    // Each point is checked against every fence. Integer.parseInt(getRadius())
                    // is the radius in meters and throws NumberFormatException if the text is not
                    // a whole number.
                    for (int a = 0; a < fences.size(); a++) {
                        // A non-null state means the watch's position relative to this fence is
                        // already known, from this reply's records or from the database, so only a
                        // change produces a record.
                        if (isInsideFence(LocationService.this, watchUserId, fences.get(a)
                                .getRailName()) != null) {

                            // Example: radius 200, state inside, and distances 150, 250, 260 along
                            // the walk. 150 adds nothing, 250 adds an exit record "0", and for 260
                            // isInsideFence now sees that record and returns false, so nothing
                            // more is added. In this branch a distance exactly equal to the radius
                            // never adds a record.
                            if (haversineDistance(fences.get(a).lng,
                                    fences.get(a).lat, resp.getGpsTrail().get(i).getLng(),
                                    resp.getGpsTrail().get(i).getLat()) > Integer.parseInt(fences
                                    .get(a).getRadius())
                                    && isInsideFence(LocationService.this, watchUserId, fences
                                            .get(a).getRailName())) {
                                Log.i("LocationService", watchUserId + "出围栏"
                                        + fences.get(a).getRailName());
                                addFenceEvent(LocationService.this, new AttentionRecord(watchUserId,
                                        UserManager.getInstance().userId, "0", time, prev_time,
                                        fences.get(a).getRailName()));
                            }

                            // The mirror case: closer than the radius while recorded as outside
                            // adds an enter record "1".
                            if (haversineDistance(fences.get(a).lng,
                                    fences.get(a).lat, resp.getGpsTrail().get(i).getLng(),
                                    resp.getGpsTrail().get(i).getLat()) < Integer.parseInt(fences
                                    .get(a).getRadius())
                                    && !isInsideFence(LocationService.this, watchUserId, fences
                                            .get(a).getRailName())) {
                                Log.i("LocationService", watchUserId + "进围栏"
                                        + fences.get(a).getRailName());
                                addFenceEvent(LocationService.this, new AttentionRecord(watchUserId,
                                        UserManager.getInstance().userId, "1", time, prev_time,
                                        fences.get(a).getRailName()));
                            }
                        } else {
                            // Unknown state: the point is classified on its own, and the point
                            // walked just before it (index i + 1), when one exists, decides
                            // whether the record carries the point's time.
                            if (haversineDistance(fences.get(a).lng,
                                    fences.get(a).lat, resp.getGpsTrail().get(i).getLng(),
                                    resp.getGpsTrail().get(i).getLat()) > Integer.parseInt(fences
                                    .get(a).getRadius())) {
                                // i < size - 1 means a point was walked before this one. If that
                                // point was inside, this point is the moment of leaving, and the
                                // record carries its time.
                                if (i < resp.getGpsTrail().size() - 1
                                        && haversineDistance(fences.get(a).lng,
                                                fences.get(a).lat,
                                                resp.getGpsTrail().get(i + 1).getLng(),
                                                resp.getGpsTrail().get(i + 1).getLat()) < Integer
                                                .parseInt(fences.get(a).getRadius())) {
                                    Log.i("LocationService", watchUserId + "第一次出围栏"
                                            + fences.get(a).getRailName());
                                    AttentionRecord event = new AttentionRecord(watchUserId,
                                            UserManager.getInstance().userId, "0", time, prev_time,
                                            fences.get(a).getRailName());
                                    addFenceEvent(LocationService.this, event);
                                } else {
                                    // With no earlier point, or an earlier point that was also
                                    // outside, the exit record is built with null in place of the
                                    // point's time.
                                    AttentionRecord event = new AttentionRecord(watchUserId,
                                            UserManager.getInstance().userId, "0", null, prev_time,
                                            fences.get(a).getRailName());
                                    addFenceEvent(LocationService.this, event);
                                }
                            } else {
                                // The same rule for a point inside the radius: an earlier point
                                // outside makes this a timed enter record; otherwise the enter
                                // record gets null in place of the time.
                                if (i < resp.getGpsTrail().size() - 1
                                        && haversineDistance(fences.get(a).lng,
                                                fences.get(a).lat,
                                                resp.getGpsTrail().get(i + 1).getLng(),
                                                resp.getGpsTrail().get(i + 1).getLat()) > Integer
                                                .parseInt(fences.get(a).getRadius())) {
                                    Log.i("LocationService", watchUserId + "第一次进围栏"
                                            + fences.get(a).getRailName());
                                    AttentionRecord event = new AttentionRecord(watchUserId,
                                            UserManager.getInstance().userId, "1", time, prev_time,
                                            fences.get(a).getRailName());
                                    addFenceEvent(LocationService.this, event);
                                } else {
                                    AttentionRecord event = new AttentionRecord(watchUserId,
                                            UserManager.getInstance().userId, "1", null, prev_time,
                                            fences.get(a).getRailName());
                                    addFenceEvent(LocationService.this, event);
                                }
                            }
                        }
                    }
                }

                // All records are saved together; a notification needs at least one record with a
                // time.
                if (fenceEvents != null && fenceEvents.size() > 0) {
                    RailDao fenceDao = fenceStore;
                    RailDao.insertAttentions(fenceEvents);
                    // One timed record gives an in/out status notification of its type. Several
                    // records with at least one timed give the generic notification. A single
                    // untimed record is saved without any notification.
                    if (fenceEvents.size() == 1
                            && !CommonUtils2.isNullOrEmpty(fenceEvents.get(0).startTime)) {
                        showRailStatusNotification(LocationService.this, watchUserId,
                                fenceEvents.get(0).type);
                    } else if (fenceEvents.size() > 1 && hasTimedEvent(fenceEvents)) {
                        showRailNotification(LocationService.this, watchUserId);
                    }
                }
            } else {
                // Uses the same message format as LocationCallback, but shows a toast instead of
                // broadcasting.
                Integer result = (resp != null) ? resp.getResult() : null;
                String errMsg = (resp != null) ? resp.getErrMsg() : null;
                String msg;
                if (AppState.isWifiOnly()) {
                    msg = getResources().getText(R.string.get_watch_rail_io_fail) + "[resutl="
                            + result + ", msg=" + errMsg + "]";
                } else {
                    msg = getResources().getText(R.string.get_watch_rail_io_fail) + "[" + errMsg
                            + "]";
                }
                Log.i(TAG, msg);
                ToastUtil.show(LocationService.this, msg);
            }
        }

        /**
         * A transport failure shows a fixed error text; no records are built, and fenceEvents
         * keeps its previous contents.
         */
        @Override
        public void onFailure(HttpException e, Response response) {
            super.onFailure(e, response);
            ToastUtil.showResource(LocationService.this, R.string.get_watch_rail_io_fail);
        }
    }

    /**
     * Returns true as soon as one record has a non-empty startTime, and false for an empty list.
     */
    private static boolean hasTimedEvent(ArrayList<AttentionRecord> events) {
        for (AttentionRecord r : events) {
            if (!CommonUtils2.isNullOrEmpty(r.startTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends to the service's fenceEvents, which isInsideFence reads, so each accepted record
     * changes the state seen by later points of the same walk.
     */
    private static void addFenceEvent(LocationService LocationService, AttentionRecord event) {
        // An event with no time is always kept. A timed event is kept only if its time string
        // sorts before endTime, which assumes both use a format whose string order matches time
        // order.
        if (CommonUtils2.isNullOrEmpty(event.startTime) || event.startTime.compareTo(event.endTime) < 0) {
            LocationService.fenceEvents.add(event);
        }
    }

    /**
     * Generic fence notification for a reply with several records. It uses the same id and tap
     * target as the status notification, so for a given watch one replaces the other.
     */
    private static void showRailNotification(LocationService LocationService, Integer watchUserId) {
        LocationService.nm = (NotificationManager) LocationService
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationService);
        Intent[] intents = LocationService.buildContentIntents(LocationService, watchUserId);
        // The watch id is the PendingIntent request code, so each watch keeps its own pending
        // intent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        builder.setContentIntent(PendingIntent.getActivities(LocationService, watchUserId, intents,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // query watch display name
        String tag1 = LocationService.getResources().getText(R.string.has).toString();
        String tag2;
        String deviceName = WatchManager.getInstance().getDisplayName(watchUserId);
        // With a display name the title is the "has" text, the name and rail_oi_msg; otherwise the
        // rail_oi_msg_noName text follows deviceName instead.
        if (!CommonUtils2.isNullOrEmpty(deviceName)) {
            tag2 = tag1 + deviceName + LocationService.getResources().getText(R.string.rail_oi_msg)
                    .toString();
        } else {
            tag2 = tag1 + deviceName
                    + LocationService.getResources().getText(R.string.rail_oi_msg_noName)
                    .toString();
        }
        builder.setContentTitle(tag2);
        builder.setTicker(tag2);
        builder.setContentText("");
        builder.setLargeIcon(BitmapFactory.decodeResource(LocationService.getResources(),
                R.drawable.notification_location));
        builder.setSmallIcon(R.drawable.notification_lbs_small);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(false);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Id watch id + 2000 replaces any earlier fence notification for this watch instead of
        // adding another; the device then vibrates through VibrateHelper.
        LocationService.nm.notify(watchUserId + 2000, builder.build());
        VibrateHelper.vibrate(LocationService);
    }

    /**
     * Notifies an entry or exit for a single timed record, but only when its type differs from the
     * last type notified for this user and watch.
     */
    private static void showRailStatusNotification(LocationService LocationService,
            Integer watchUserId, String type) {
        if (CommonUtils2.isNullOrEmpty(type)) {
            return;
        }

        PrefsHelper prefs = PrefsHelper.getPrefs(LocationService);
        // The key is the user id, "-", the watch id and "rail_last_type", for example
        // "7-12rail_last_type". The default "2" matches neither "0" nor "1", so the first status
        // event for a watch always notifies.
        String lastType = prefs.getString(
                UserManager.getInstance().userId + "-" + watchUserId + "rail_last_type", "2");

        // Notify only when the in/out state changed since the last notification
        if (type.equals(lastType)) {
            return;
        }

        LocationService.nm = (NotificationManager) LocationService
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(LocationService);
        Intent[] intents = LocationService.buildContentIntents(LocationService, watchUserId);
        builder.setContentIntent(PendingIntent.getActivities(LocationService, watchUserId, intents,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // query watch display name
        String tag2;
        // Type "1" is an entry. The title uses rail_in, and "1" is stored as the last type so that
        // a repeated entry is not notified again.
        if (!CommonUtils2.isNullOrEmpty(type) && type.equals("1")) {
            String deviceName = WatchManager.getInstance().getDisplayName(watchUserId);
            tag2 = deviceName
                    + LocationService.getResources().getText(R.string.rail_in).toString();
            builder.setContentTitle(tag2);
            builder.setTicker(tag2);
            PrefsHelper.getPrefs(LocationService).putString(
                    UserManager.getInstance().userId + "-" + watchUserId + "rail_last_type", "1");
        } else if (!CommonUtils2.isNullOrEmpty(type) && type.equals("0")) {
            // Type "0" is an exit; the title uses rail_out, and "0" is stored as the last type.
            String deviceName = WatchManager.getInstance().getDisplayName(watchUserId);
            tag2 = deviceName
                    + LocationService.getResources().getText(R.string.rail_out).toString();
            builder.setContentTitle(tag2);
            builder.setTicker(tag2);
            PrefsHelper.getPrefs(LocationService).putString(
                    UserManager.getInstance().userId + "-" + watchUserId + "rail_last_type", "0");
        }
        builder.setContentText("");
        builder.setLargeIcon(BitmapFactory.decodeResource(LocationService.getResources(),
                R.drawable.notification_location));
        builder.setSmallIcon(R.drawable.notification_lbs_small);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(false);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        LocationService.nm.notify(watchUserId + 2000, builder.build());
        VibrateHelper.vibrate(LocationService);
    }

    /**
     * Builds the back stack for a tapped notification: MainActivity as a launcher-style root, then
     * LbsActivity on top of it.
     */
    private Intent[] buildContentIntents(Context context, Integer watchUserId) {
        Intent[] intents = new Intent[2];
        intents[0] = Intent.makeMainActivity(new ComponentName(context, MainActivity.class));
        Intent notificationIntent = new Intent(LocationService.this, LbsActivity.class);
        // LbsActivity receives the watch id under "watch_userid" together with mode 1.
        notificationIntent.putExtra("watch_userid", watchUserId);
        notificationIntent.putExtra("mode", 1);
        intents[1] = new Intent(notificationIntent);
        return intents;
    }

    /**
     * Returned by onBind; a client in the same process reads service to call this instance
     * directly.
     */
    public final class LocalBinder extends Binder {
        public LocationService service;
    }
}
