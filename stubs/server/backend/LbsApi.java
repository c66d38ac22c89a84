package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The location server (lbs): a watch's latest fix, its trail of a day, its recent points, and its
 * location mode. The fixes are what the device reported: the seed's position and trail (each point
 * at "minutes_ago" before now, or "days_ago" days back at the time of day "at"), and the fixes a test
 * reports for the watch ({@link #report}, with an absolute time). The mode is kept in the watch's
 * device data ("loc_mode": 0 normal, 1 GPS), so a reset forgets it.
 */
final class LbsApi {
    private LbsApi() {
    }

    static void register(HttpFront http, State st) {
        int port = BackendServer.LBS_PORT;
        String base = "/lbs/second";
        http.add(port, base + "/get_loc", Mode.SESSION, c -> bound(st, c, LbsApi::loc));
        http.add(port, base + "/get_trail", Mode.SESSION, c -> bound(st, c, LbsApi::trail));
        http.add(port, base + "/get_back_trail", Mode.SESSION, c -> bound(st, c, LbsApi::backTrail));
        http.add(port, base + "/get_location_mode", Mode.SESSION, c -> bound(st, c, LbsApi::getMode));
        http.add(port, base + "/set_location_mode", Mode.SESSION, c -> bound(st, c, LbsApi::setMode));
    }

    /** One fix: where and when, as the watch reported it. */
    private static final class Fix {
        final JsonObject point;
        final LocalDateTime time;

        Fix(JsonObject point, LocalDateTime time) {
            this.point = point;
            this.time = time;
        }

        /** An LbsGps: lat, lgp, loc_time, precision, type. */
        JsonObject gps() {
            JsonObject o = new JsonObject();
            o.addProperty("lat", point.get("lat").getAsDouble());
            o.addProperty("lgp", point.get("lng").getAsDouble());
            o.addProperty("loc_time", time.format(State.LBS_TIME));
            o.addProperty("precision", point.has("precision") ? point.get("precision").getAsInt() : 0);
            o.addProperty("type", point.has("type") ? point.get("type").getAsInt() : 3);
            return o;
        }
    }

    private static LocalDateTime timeOf(JsonObject p, LocalDateTime now) {
        if (p.has("time")) {
            return LocalDateTime.parse(p.get("time").getAsString(), State.LBS_TIME);
        }
        if (p.has("days_ago")) {
            return LocalDate.now().minusDays(p.get("days_ago").getAsInt()).atTime(LocalTime.parse(p.get("at").getAsString()));
        }
        return now.minusMinutes(p.has("minutes_ago") ? p.get("minutes_ago").getAsInt() : 0);
    }

    /** The watch's fixes up to now, newest first. */
    private static List<Fix> fixes(State.Watch w) {
        LocalDateTime now = LocalDateTime.now();
        List<Fix> list = new ArrayList<>();
        for (JsonElement e : State.arr(w.device, "trail")) {
            Fix f = new Fix(e.getAsJsonObject(), timeOf(e.getAsJsonObject(), now));
            if (!f.time.isAfter(now)) {
                list.add(f);
            }
        }
        list.sort((a, b) -> b.time.compareTo(a.time));
        return list;
    }

    /** The watch the request names, if the session's account is bound to it. */
    private static State.Watch watch(State st, Call c) {
        State.Binding b = st.binding(c.session.account, c.num("watch_userid", -1));
        return b == null ? null : b.watch;
    }

    /** The handler's answer for the watch the request names, or a refusal when it is not bound to the caller. */
    private static Object bound(State st, Call c, BiFunction<State.Watch, Call, Object> handler) {
        State.Watch w = watch(st, c);
        return w == null ? fail(-1, "未绑定该手表") : handler.apply(w, c);
    }

    /** GetLocationRsp: baidu_gps = the watch's latest fix. */
    private static Object loc(State.Watch w, Call c) {
        JsonObject p = State.obj(w.device, "position");
        if (!p.has("lat")) {
            return fail(0, "手表尚未定位");
        }
        JsonObject o = ok();
        o.add("baidu_gps", new Fix(p, timeOf(p, LocalDateTime.now())).gps());
        return o;
    }

    /**
     * GetTrailRsp: the fixes of the day between start_time and end_time, newest first, at most one
     * every "precision" minutes (the interval the user chose: 1, 5 or 30).
     */
    private static Object trail(State.Watch w, Call c) {
        LocalDateTime from;
        LocalDateTime to;
        try {
            LocalDate day = LocalDate.parse(c.str("date"));
            from = day.atTime(LocalTime.parse(c.str("start_time")));
            to = day.atTime(LocalTime.parse(c.str("end_time")));
        } catch (RuntimeException e) {
            return fail(-1, "时间格式错误");
        }
        int interval = Math.max(1, c.num("precision", 1));
        List<Fix> fixes = fixes(w);
        JsonArray trail = new JsonArray();
        LocalDateTime kept = null;
        for (int i = fixes.size() - 1; i >= 0; i--) { // oldest first, to thin by the interval
            Fix f = fixes.get(i);
            if (f.time.isBefore(from) || f.time.isAfter(to)) {
                continue;
            }
            if (kept == null || !f.time.isBefore(kept.plusMinutes(interval))) {
                trail.add(f.gps());
                kept = f.time;
            }
        }
        JsonArray newestFirst = new JsonArray();
        for (int i = trail.size() - 1; i >= 0; i--) {
            newestFirst.add(trail.get(i));
        }
        JsonObject o = ok();
        o.add("gps_trail", newestFirst);
        return o;
    }

    /** GetTrailRsp: every fix of the last "backdate" minutes, newest first. */
    private static Object backTrail(State.Watch w, Call c) {
        LocalDateTime from = LocalDateTime.now().minusMinutes(Math.max(0, c.num("backdate", 0)));
        JsonArray trail = new JsonArray();
        for (Fix f : fixes(w)) {
            if (f.time.isAfter(from)) {
                trail.add(f.gps());
            }
        }
        JsonObject o = ok();
        o.add("gps_trail", trail);
        return o;
    }

    /** GetLocModeRsp: mod 0 normal, 1 GPS. */
    private static Object getMode(State.Watch w, Call c) {
        JsonObject o = ok();
        o.addProperty("mod", w.device.has("loc_mode") ? w.device.get("loc_mode").getAsInt() : 0);
        return o;
    }

    /** Mode 1 (GPS) only for a watch whose capability has bit 4 (GPS). */
    private static Object setMode(State.Watch w, Call c) {
        int mod = c.num("mod", -1);
        int capability = w.info.has("capability") ? w.info.get("capability").getAsInt() : 0;
        if (mod != 0 && mod != 1) {
            return fail(0, "无效的定位模式");
        }
        if (mod == 1 && (capability & 4) == 0) {
            return fail(0, "手表不支持GPS定位");
        }
        w.device.addProperty("loc_mode", mod);
        return ok();
    }

    /** The watch reports a fix taken secondsAgo seconds back: it joins the trail and, if newest, is the position. */
    static void report(State.Watch w, double lat, double lng, int precision, int type, int secondsAgo) {
        JsonObject p = new JsonObject();
        p.addProperty("lat", lat);
        p.addProperty("lng", lng);
        p.addProperty("precision", precision);
        p.addProperty("type", type);
        LocalDateTime time = LocalDateTime.now().minusSeconds(secondsAgo);
        p.addProperty("time", time.format(State.LBS_TIME));
        if (!w.device.has("trail")) {
            w.device.add("trail", new JsonArray());
        }
        w.device.getAsJsonArray("trail").add(p);
        JsonObject pos = State.obj(w.device, "position");
        if (!pos.has("lat") || !timeOf(pos, LocalDateTime.now()).isAfter(time)) {
            w.device.add("position", p);
        }
    }
}
