package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The course server (course_list): each watch's forbidden periods and timetable, kept per watch as
 * the parents last saved them (at first: the seed's "course" entry for the watch). Forbidden periods
 * come in two formats: the old one (firmware below 104: one disable flag, one weekday mask Monday
 * first, a list of durations) and the new one (each period with its own weekdays, Sunday first, and
 * disable flag); while no new list was saved, the new format is the old one converted. Both formats
 * share one version, the timetable has its own; a request naming the current version is answered
 * with result 0 (unchanged, the app reads its cache), "0" meaning the app has nothing cached.
 */
final class CourseApi {
    private static final class WatchCourse {
        int forbiddenVersion = 1;
        int disable; // old format
        String weekday = "0000000"; // old format, Monday first
        JsonArray durations = new JsonArray(); // old format: {start_time, end_time}
        JsonArray periods; // new format: {disable, start_time, end_time, weekday}; null = never saved
        int courseVersion = 1;
        JsonArray courses = new JsonArray(); // {weekday "1".."7", morning [{lesson}], afternoon [{lesson}]}

        WatchCourse(JsonObject seed) {
            JsonObject old = State.obj(seed, "forbidden");
            if (old.has("disable")) {
                disable = old.get("disable").getAsInt();
            }
            if (old.has("weekday")) {
                weekday = old.get("weekday").getAsString();
            }
            durations = State.arr(old, "duration").deepCopy();
            if (seed.has("forbidden_new")) {
                periods = State.arr(seed, "forbidden_new").deepCopy();
            }
            courses = State.arr(seed, "courses").deepCopy();
        }

        /** The new format: the saved list, or the old periods with the old flag and reversed mask. */
        JsonArray newPeriods() {
            if (periods != null) {
                return periods;
            }
            JsonArray list = new JsonArray();
            for (JsonElement e : durations) {
                JsonObject p = e.getAsJsonObject().deepCopy();
                p.addProperty("disable", disable == 1);
                p.addProperty("weekday", new StringBuilder(weekday).reverse().toString());
                list.add(p);
            }
            return list;
        }
    }

    private JsonObject loadedSeed; // a reset (new seed) forgets what was saved
    private final Map<Integer, WatchCourse> watches = new LinkedHashMap<>();

    private CourseApi() {
    }

    static void register(HttpFront http, State st) {
        CourseApi api = new CourseApi();
        int port = BackendServer.COURSE_PORT;
        String base = "/course_list/second";
        http.add(port, base + "/get_forbidden", Mode.SESSION, c -> api.bound(st, c, api::getForbidden));
        http.add(port, base + "/set_forbidden", Mode.SESSION, c -> api.bound(st, c, api::setForbidden));
        http.add(port, base + "/get_forbidden_new", Mode.SESSION, c -> api.bound(st, c, api::getForbiddenNew));
        http.add(port, base + "/set_forbidden_new", Mode.SESSION, c -> api.bound(st, c, api::setForbiddenNew));
        http.add(port, base + "/get_course_list", Mode.SESSION, c -> api.bound(st, c, api::getCourseList));
        http.add(port, base + "/set_course_list", Mode.SESSION, c -> api.bound(st, c, api::setCourseList));
    }

    /** The watch named by watch_userid, if it is bound to the caller; else null. */
    private WatchCourse watch(State st, Call c) {
        if (loadedSeed != st.seed) {
            loadedSeed = st.seed;
            watches.clear();
        }
        State.Binding b = st.binding(c.session.account, c.num("watch_userid", 0));
        if (b == null) {
            return null;
        }
        return watches.computeIfAbsent(b.watch.id,
                id -> new WatchCourse(State.obj(State.obj(st.seed, "course"), Integer.toString(id))));
    }

    /** The handler's answer for the watch the request names, or a refusal when it is not bound to the caller. */
    private Object bound(State st, Call c, BiFunction<WatchCourse, Call, Object> handler) {
        WatchCourse w = watch(st, c);
        return w == null ? fail(-1, "没有绑定该手表") : handler.apply(w, c);
    }

    private static JsonObject unchanged(int version) {
        JsonObject o = new JsonObject();
        o.addProperty("result", 0);
        o.addProperty("c_version", version);
        return o;
    }

    private static boolean current(Call c, int version) {
        return Integer.toString(version).equals(c.str("c_version"));
    }

    /** GetCourseForbiddenRsp: {c_version, disable, forbidden: {weekday, duration}}. */
    private Object getForbidden(WatchCourse w, Call c) {
        if (current(c, w.forbiddenVersion)) {
            return unchanged(w.forbiddenVersion);
        }
        JsonObject o = ok();
        o.addProperty("c_version", w.forbiddenVersion);
        o.addProperty("disable", w.disable);
        JsonObject f = new JsonObject();
        f.addProperty("weekday", w.weekday);
        f.add("duration", w.durations);
        o.add("forbidden", f);
        return o;
    }

    /** SetCourseForbiddenReq: {disable, forbidden: {weekday, duration}}. */
    private Object setForbidden(WatchCourse w, Call c) {
        JsonObject f = State.obj(c.req, "forbidden");
        w.disable = c.num("disable", 0);
        w.weekday = f.has("weekday") ? f.get("weekday").getAsString() : "0000000";
        w.durations = State.arr(f, "duration");
        w.forbiddenVersion++;
        return ok();
    }

    /** GetCourseForbiddenNewRsp: {c_version, forbidden: [{disable, start_time, end_time, weekday}]}. */
    private Object getForbiddenNew(WatchCourse w, Call c) {
        if (current(c, w.forbiddenVersion)) {
            return unchanged(w.forbiddenVersion);
        }
        JsonObject o = ok();
        o.addProperty("c_version", w.forbiddenVersion);
        o.add("forbidden", w.newPeriods());
        return o;
    }

    /** SetCourseForbiddenNewReq: {forbidden: [...]}. */
    private Object setForbiddenNew(WatchCourse w, Call c) {
        w.periods = State.arr(c.req, "forbidden");
        w.forbiddenVersion++;
        return ok();
    }

    /** GetCourseListRsp: {c_version, courses}. */
    private Object getCourseList(WatchCourse w, Call c) {
        if (current(c, w.courseVersion)) {
            return unchanged(w.courseVersion);
        }
        JsonObject o = ok();
        o.addProperty("c_version", Integer.toString(w.courseVersion));
        o.add("courses", w.courses);
        return o;
    }

    /** SetCourseListReq: {courses}. */
    private Object setCourseList(WatchCourse w, Call c) {
        w.courses = State.arr(c.req, "courses");
        w.courseVersion++;
        return ok();
    }
}
