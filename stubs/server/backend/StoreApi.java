package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;
import backend.HttpFront.Reply;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The app store (app_manage/second and app_manage/migu_second on the manage port). The catalogue is
 * the seed's store section: banners, subjects, recommend groups, items (a subject's list of subjects
 * or of apps), apps (AppDetail fields, with price, fee points and what their package holds) and
 * keywords. The state: what each account bought, its monthly subscriptions and their deadlines, what
 * each watch has installed, download counts and the migu resources uploaded. An app's package is made
 * from its seed entry when first asked for (a zip the player module unpacks: config.xml and the
 * pictures and sounds it names, each entry XOR-ed with the app id as the player expects) and served
 * with ranges, at a phone network's pace (-Dbackend.storeRate bytes per second, default 32768).
 * The price is in the balance's unit; buying spends from the balance (State.spend). Also the reading
 * platform's chapter lists of the books heard chapter by chapter (wap.cmread.com: port 80, served
 * only where this process may listen there).
 */
final class StoreApi {
    private static final String HOST = "http://manage.server.example:" + BackendServer.MANAGE_PORT;
    private static final String FILES = "/app_manage/file/";
    private static final String IMAGES = "/app_manage/image/";
    private static final String MIGU = "/app_manage/migu/";
    /** The reading platform's chapter list of a book heard chapter by chapter (wap.cmread.com, port 80). */
    private static final int BOOK_PORT = 80;
    private static final String CHAPTERS = "/tingbase/publish/clt/resource/cltif/ZM/getChapterListByBook.jsp";
    private static final int NEAR_DAYS = 7;
    /** Packages made so far, by file name (they depend on the seed only). */
    private static final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    /** The store's part of the state: kept in State.store, made again from the seed by State.load. */
    static final class Shelf {
        final Map<Integer, Set<String>> owned = new HashMap<>(); // account id -> apps bought or taken free
        final Map<Integer, Map<String, LocalDateTime>> months = new HashMap<>(); // account id -> app id -> paid until
        final Map<Integer, Map<String, Copy>> installed = new HashMap<>(); // watch id -> app id -> its copy
        final Map<String, Integer> downloads = new HashMap<>(); // app id -> download count
        final Map<String, Set<String>> uploads = new HashMap<>(); // migu respath -> audio names received
        final Set<String> complete = new LinkedHashSet<>(); // migu respaths fully uploaded

        void load(State st) {
            owned.clear();
            months.clear();
            installed.clear();
            downloads.clear();
            uploads.clear();
            complete.clear();
            JsonObject store = State.obj(st.seed, "store");
            for (JsonElement e : State.arr(store, "apps")) {
                JsonObject app = e.getAsJsonObject();
                downloads.put(app.get("app_id").getAsString(), app.has("download_count") ? app.get("download_count").getAsInt() : 0);
            }
            JsonObject accounts = State.obj(store, "accounts");
            for (String mobile : accounts.keySet()) {
                State.Account a = st.accounts.get(mobile);
                if (a == null) {
                    continue;
                }
                JsonObject o = accounts.getAsJsonObject(mobile);
                for (JsonElement id : State.arr(o, "bought")) {
                    owned(a).add(id.getAsString());
                }
                for (JsonElement s : State.arr(o, "subscriptions")) { // paid until days_left days from now
                    JsonObject sub = s.getAsJsonObject();
                    months(a).put(sub.get("app_id").getAsString(), LocalDateTime.now().plusDays(sub.get("days_left").getAsInt()));
                }
            }
            JsonObject watches = State.obj(store, "watches");
            for (String id : watches.keySet()) {
                for (JsonElement e : watches.getAsJsonArray(id)) {
                    JsonObject c = e.getAsJsonObject();
                    Copy copy = new Copy();
                    copy.version = c.has("version") ? c.get("version").getAsInt() : 1;
                    copy.until = c.has("days_left") ? LocalDateTime.now().plusDays(c.get("days_left").getAsInt()) : null;
                    installed(Integer.parseInt(id)).put(c.get("app_id").getAsString(), copy);
                }
            }
        }

        Set<String> owned(State.Account a) {
            return owned.computeIfAbsent(a.id, k -> new LinkedHashSet<>());
        }

        Map<String, LocalDateTime> months(State.Account a) {
            return months.computeIfAbsent(a.id, k -> new LinkedHashMap<>());
        }

        Map<String, Copy> installed(int watchId) {
            return installed.computeIfAbsent(watchId, k -> new LinkedHashMap<>());
        }
    }

    /** An app installed on a watch: its version and, for a monthly app, the deadline the watch was given. */
    static final class Copy {
        int version;
        LocalDateTime until;
    }

    private StoreApi() {
    }

    static void register(HttpFront http, State st) {
        int port = BackendServer.MANAGE_PORT;
        String base = "/app_manage/second";
        http.add(port, base + "/get_common_list", Mode.SESSION, c -> commonList(st));
        http.add(port, base + "/get_recommend_list", Mode.SESSION, c -> recommendList(st, c));
        http.add(port, base + "/get_item_list", Mode.SESSION, c -> itemList(st, c));
        http.add(port, base + "/search_app", Mode.SESSION, c -> search(st, c));
        http.add(port, base + "/getkeyword", Mode.SESSION, c -> keywords(st));
        http.add(port, base + "/get_watch_local_list", Mode.SESSION, c -> watchApps(st, c));
        http.add(port, base + "/sync_watchapp", Mode.SESSION, c -> sync(st, c));
        http.add(port, base + "/buy_watch_app", Mode.SESSION, c -> buy(st, c));
        http.add(port, base + "/query_appstatus", Mode.SESSION, c -> appStatus(st, c));
        http.add(port, base + "/get_watch_feepoint", Mode.SESSION, c -> feePoints(st, c));
        http.add(port, base + "/query_expire_app", Mode.SESSION, c -> subscriptions(st, c));
        http.add(port, base + "/rep_appstat", Mode.SESSION, c -> report(st, c));
        String migu = "/app_manage/migu_second";
        http.add(port, migu + "/migu_query_upload", Mode.SESSION, c -> miguQuery(st, c));
        http.add(port, migu + "/migu_upload", Mode.RAW_SESSION, c -> miguUpload(st, c));
        http.add(port, migu + "/migu_upload_end", Mode.SESSION, c -> miguEnd(st, c));
        for (String path : new String[] {FILES, IMAGES, MIGU}) {
            http.addPrefix(port, path, c -> file(st, c));
        }
        http.add(BOOK_PORT, CHAPTERS, Mode.GET, c -> chapters(st, c));
        try {
            http.listen(BOOK_PORT);
        } catch (IOException e) {
            System.out.println("backend stand-in: the book chapters (wap.cmread.com, port " + BOOK_PORT
                    + ") are not served here: " + e.getMessage());
        }
    }

    // ---- the catalogue ----

    private static JsonObject store(State st) {
        return State.obj(st.seed, "store");
    }

    private static JsonObject app(State st, String appId) {
        for (JsonElement e : State.arr(store(st), "apps")) {
            if (e.getAsJsonObject().get("app_id").getAsString().equals(appId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String str(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static int num(JsonObject o, String name) {
        return o.has(name) ? o.get(name).getAsInt() : 0;
    }

    private static String url(String path) {
        return path.startsWith("/") ? HOST + path : path;
    }

    /** A subject (AppSubject) with its picture. */
    private static JsonObject subject(JsonObject s) {
        JsonObject o = s.deepCopy();
        o.addProperty("item_url", url(IMAGES + "item" + num(s, "item_id") + ".png"));
        if (o.has("h5_href")) {
            o.addProperty("h5_href", url(str(o, "h5_href")));
        }
        return o;
    }

    private static JsonArray subjects(JsonArray list) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            out.add(subject(e.getAsJsonObject()));
        }
        return out;
    }

    private static boolean monthly(JsonObject app) {
        return num(app, "charge") == AppCharge.MONTH;
    }

    /** The account may have the app's package: free, bought, or a subscription not yet ended. */
    private static boolean entitled(State st, State.Account a, JsonObject app) {
        String id = str(app, "app_id");
        switch (num(app, "charge")) {
            case AppCharge.FREE:
                return true;
            case AppCharge.MONTH: {
                LocalDateTime until = st.store.months(a).get(id);
                return until != null && until.isAfter(LocalDateTime.now());
            }
            default:
                return st.store.owned(a).contains(id);
        }
    }

    private static String time(LocalDateTime t) {
        return t.format(State.LBS_TIME);
    }

    private static boolean near(LocalDateTime until) {
        return until.isBefore(LocalDateTime.now().plusDays(NEAR_DAYS));
    }

    /**
     * The app as this account sees it (AppDetail): the package address only when it may have it, the
     * deadline of its subscription and, for every monthly app, whether it is near (false without one),
     * the download count so far. Fields only the stand-in uses are left out.
     */
    private static JsonObject detail(State st, State.Account a, JsonObject app) {
        JsonObject o = app.deepCopy();
        o.remove("fee_points");
        o.remove("package");
        String id = str(app, "app_id");
        o.addProperty("download_count", st.store.downloads.getOrDefault(id, 0));
        o.addProperty("icon_url", url(IMAGES + id + ".png"));
        for (String shots : new String[] {"smartshot", "watchshot"}) {
            if (o.has(shots)) {
                JsonArray list = new JsonArray();
                for (int i = 1; i <= o.get(shots).getAsInt(); i++) {
                    list.add(url(IMAGES + id + "_" + shots + i + ".png"));
                }
                o.add(shots, list);
            }
        }
        LocalDateTime until = st.store.months(a).get(id);
        for (String side : new String[] {"smartinfo", "watchinfo"}) {
            if (o.has(side) && monthly(app)) {
                if (until != null) {
                    o.getAsJsonObject(side).addProperty("month_deadline", time(until));
                }
                o.getAsJsonObject(side).addProperty("near_deadline", until != null && near(until));
            }
        }
        if (o.has("smartinfo") && entitled(st, a, app)) {
            o.getAsJsonObject("smartinfo").addProperty("app_url", url(FILES + packageName(app)));
        }
        if (o.has("miguinfo")) {
            for (JsonElement e : State.arr(o.getAsJsonObject("miguinfo"), "miguurl")) {
                JsonObject m = e.getAsJsonObject();
                m.addProperty("aud_url", url(MIGU + str(o.getAsJsonObject("miguinfo"), "respath") + "/" + str(m, "aud_name") + ".wav"));
            }
        }
        return o;
    }

    private static JsonArray details(State st, State.Account a, List<JsonObject> apps) {
        JsonArray out = new JsonArray();
        for (JsonObject app : apps) {
            out.add(detail(st, a, app));
        }
        return out;
    }

    /** From index on, count entries at most. */
    private static <T> List<T> page(List<T> all, int index, int count) {
        int from = Math.max(0, Math.min(index, all.size()));
        return all.subList(from, Math.max(from, Math.min(all.size(), from + Math.max(0, count))));
    }

    /** AppCommListRsp: the banners and the subjects. */
    private static Object commonList(State st) {
        JsonObject o = ok();
        o.add("ads", subjects(State.arr(store(st), "banners")));
        o.add("subjects", subjects(State.arr(store(st), "subjects")));
        return o;
    }

    /** AppRecomListRsp: count recommend groups from index on, and how many there are. */
    private static Object recommendList(State st, Call c) {
        List<JsonObject> groups = new ArrayList<>();
        for (JsonElement e : State.arr(store(st), "recommend")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.add("rec", subjects(State.arr(g, "rec")));
            groups.add(g);
        }
        JsonArray list = new JsonArray();
        page(groups, c.num("index", 0), c.num("count", 0)).forEach(list::add);
        JsonObject o = ok();
        o.add("recommend", list);
        o.addProperty("total", groups.size());
        return o;
    }

    /** AppItemListRsp: a page of the subject's list (of subjects or of apps), and its length. */
    private static Object itemList(State st, Call c) {
        int itemId = c.num("item_id", 0);
        JsonObject item = State.obj(State.obj(store(st), "items"), Integer.toString(itemId));
        if (item.size() == 0) {
            return fail(0, "该栏目不存在");
        }
        int index = c.num("index", 0);
        int count = c.num("count", 0);
        JsonObject o = ok();
        o.addProperty("type", num(item, "type"));
        if (item.has("items")) {
            List<JsonObject> subs = new ArrayList<>();
            State.arr(item, "items").forEach(e -> subs.add(e.getAsJsonObject()));
            JsonArray list = new JsonArray();
            page(subs, index, count).forEach(s -> list.add(subject(s)));
            o.add("items", list);
            o.addProperty("total", subs.size());
        } else {
            List<JsonObject> apps = new ArrayList<>();
            for (JsonElement id : State.arr(item, "apps")) {
                JsonObject app = app(st, id.getAsString());
                if (app != null) {
                    apps.add(app);
                }
            }
            o.add("apps", details(st, c.session.account, page(apps, index, count)));
            o.addProperty("total", apps.size());
        }
        return o;
    }

    /** SearchAppRsp: the apps whose name or description holds the key, a page of them and how many. */
    private static Object search(State st, Call c) {
        String key = String.valueOf(c.str("key")).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : State.arr(store(st), "apps")) {
            JsonObject app = e.getAsJsonObject();
            if (!key.isEmpty() && (str(app, "app_name").toLowerCase(Locale.ROOT).contains(key)
                    || str(app, "desc").toLowerCase(Locale.ROOT).contains(key))) {
                found.add(app);
            }
        }
        JsonObject o = ok();
        o.add("apps", details(st, c.session.account, page(found, c.num("index", 0), c.num("count", 20))));
        o.addProperty("total", found.size());
        return o;
    }

    /** SearchKeyword: the hot words (result 0 when there are none). */
    private static Object keywords(State st) {
        JsonArray words = State.arr(store(st), "keywords");
        JsonObject o = words.size() == 0 ? fail(0, "") : ok();
        o.add("keywords", words);
        return o;
    }

    // ---- the watch's apps ----

    /**
     * WatchLocalAppListRsp: what the watch has installed, each with the version it has against the
     * newest (button_type 0 update, 1 buy again: the subscription ended, 2 up to date) and, for a
     * monthly app, the deadline the watch was given.
     */
    private static Object watchApps(State st, Call c) {
        int watchId = c.num("watch_userid", 0);
        if (st.binding(c.session.account, watchId) == null) {
            return fail(0, "未绑定该手表");
        }
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Copy> e : st.store.installed(watchId).entrySet()) {
            JsonObject app = app(st, e.getKey());
            if (app == null) {
                continue;
            }
            JsonObject d = detail(st, c.session.account, app);
            Copy copy = e.getValue();
            if (monthly(app) && copy.until != null && d.has("watchinfo")) {
                d.getAsJsonObject("watchinfo").addProperty("month_deadline", time(copy.until));
                d.getAsJsonObject("watchinfo").addProperty("near_deadline", near(copy.until));
            }
            boolean ended = monthly(app) && !entitled(st, c.session.account, app);
            d.addProperty("button_type", ended ? 1 : copy.version < newest(app) ? 0 : 2);
            list.add(d);
        }
        JsonObject o = ok();
        o.add("watch_list", list);
        return o;
    }

    /** The newest version of the app's watch package. */
    private static int newest(JsonObject app) {
        int v = 0;
        for (JsonElement r : State.arr(State.obj(app, "watchinfo"), "reso")) {
            v = Math.max(v, num(r.getAsJsonObject(), "version"));
        }
        return v;
    }

    /**
     * SyncWatchAppReq: cmd 1 update, 2 uninstall, 3 install, on each named watch of the account. An app
     * not free must be bought (or its subscription running) to be installed or updated.
     */
    private static Object sync(State st, Call c) {
        int cmd = c.num("cmd", 0);
        if (cmd < 1 || cmd > 3) {
            return fail(0, "命令无效");
        }
        JsonArray apps = State.arr(c.req, "apps");
        if (apps.size() == 0) {
            return fail(0, "没有选择应用");
        }
        for (JsonElement e : apps) {
            JsonObject pair = e.getAsJsonObject();
            JsonObject app = app(st, str(pair, "app_id"));
            if (app == null || st.binding(c.session.account, num(pair, "watch_userid")) == null) {
                return fail(0, "应用或手表不存在");
            }
            if (cmd != 2 && !entitled(st, c.session.account, app)) {
                return fail(0, "应用未购买，不能同步");
            }
        }
        for (JsonElement e : apps) {
            JsonObject pair = e.getAsJsonObject();
            String id = str(pair, "app_id");
            Map<String, Copy> installed = st.store.installed(num(pair, "watch_userid"));
            if (cmd == 2) {
                installed.remove(id);
                continue;
            }
            JsonObject app = app(st, id);
            Copy copy = installed.computeIfAbsent(id, k -> new Copy());
            copy.version = newest(app);
            copy.until = monthly(app) ? st.store.months(c.session.account).get(id) : null;
        }
        return ok();
    }

    /**
     * AppStatusRsp: for each watch of the account, whether the app is on it (status 1) and the free
     * space the watch reported.
     */
    private static Object appStatus(State st, Call c) {
        String id = c.str("app_id");
        JsonArray list = new JsonArray();
        for (State.Binding b : c.session.account.bindings) {
            JsonObject s = new JsonObject();
            s.addProperty("watch_userid", b.watch.id);
            s.addProperty("free_space", b.watch.info.has("free_space") ? b.watch.info.get("free_space").getAsInt() : 0);
            s.addProperty("status", st.store.installed(b.watch.id).containsKey(id) ? 1 : 0);
            list.add(s);
        }
        JsonObject o = ok();
        o.add("synced", list);
        return o;
    }

    // ---- buying ----

    /** The charge kinds of AppDetail. */
    private static final class AppCharge {
        static final int FREE = 0;
        static final int MONTH = 2;
    }

    /** FeePointRsp: the periods a monthly app can be paid for. */
    private static Object feePoints(State st, Call c) {
        JsonObject app = app(st, c.str("app_id"));
        if (app == null || !monthly(app)) {
            return fail(0, "该应用不是包月应用");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : State.arr(app, "fee_points")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            p.remove("months");
            list.add(p);
        }
        JsonObject o = ok();
        o.add("feepoint", list);
        return o;
    }

    private static JsonObject feePoint(JsonObject app, int feeId) {
        for (JsonElement e : State.arr(app, "fee_points")) {
            if (num(e.getAsJsonObject(), "fee_id") == feeId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * BuyAppReq (app_id, buy_feeid, status) -> BuyAppRsp. Status 2 asks for the package: 2 with its
     * address when the account may have it (a free app is taken at once: 1), else 3 (to be bought).
     * Status 1 buys: a free app at once; an app with a price once, from the balance (-1 when it is
     * too low, 2 when bought before); a monthly app for the fee point chosen (3 without one), which
     * moves its deadline on by that many months from now or from the running deadline.
     */
    private static Object buy(State st, Call c) {
        State.Account a = c.session.account;
        JsonObject app = app(st, c.str("app_id"));
        if (app == null) {
            return fail(0, "应用不存在");
        }
        String id = str(app, "app_id");
        int charge = num(app, "charge");
        int status = c.num("status", 0);
        int result;
        if (charge == AppCharge.FREE) {
            result = st.store.owned(a).add(id) ? 1 : 2;
        } else if (status == 2) {
            result = entitled(st, a, app) ? 2 : 3;
        } else if (status != 1) {
            return fail(0, "请求无效");
        } else if (charge != AppCharge.MONTH) {
            if (st.store.owned(a).contains(id)) {
                result = 2;
            } else if (st.spend(a, num(app, "fee"), str(app, "app_name"), "", buyType(app))) {
                st.store.owned(a).add(id);
                result = 1;
            } else {
                result = -1;
            }
        } else {
            JsonObject point = feePoint(app, c.num("buy_feeid", 0));
            if (point == null) {
                result = 3;
            } else if (st.spend(a, num(point, "fee_discount"), str(app, "app_name") + " " + str(point, "fee_name"), "",
                    buyType(app))) {
                LocalDateTime until = st.store.months(a).get(id);
                LocalDateTime from = until != null && until.isAfter(LocalDateTime.now()) ? until : LocalDateTime.now();
                st.store.months(a).put(id, from.plusMonths(Math.max(1, num(point, "months"))));
                result = 1;
            } else {
                result = -1;
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        if (result == -1) {
            o.addProperty("err_msg", "余额不足");
        }
        if ((result == 1 || result == 2) && app.has("smartinfo")) {
            o.addProperty("app_url", url(FILES + packageName(app)));
        }
        LocalDateTime until = st.store.months(a).get(id);
        if (monthly(app) && until != null) {
            o.addProperty("month_deadline", time(until));
            o.addProperty("near_deadline", near(until));
        }
        return o;
    }

    /** The consume record's type: 1 an app for the watch, 0 one for the phone only. */
    private static int buyType(JsonObject app) {
        return num(app, "show_type") == 2 ? 0 : 1;
    }

    /** NearDeadlineAppListRsp: the account's monthly apps, each with its deadline and whether it is near. */
    private static Object subscriptions(State st, Call c) {
        JsonArray list = new JsonArray();
        for (String id : st.store.months(c.session.account).keySet()) {
            JsonObject app = app(st, id);
            if (app != null) {
                list.add(detail(st, c.session.account, app));
            }
        }
        JsonObject o = ok();
        o.add("apps", list);
        return o;
    }

    /** ReportAppStatReq: a finished download (act 0, or 2 for an update) counts for the app. */
    private static Object report(State st, Call c) {
        String id = c.str("app_id");
        if (app(st, id) == null) {
            return fail(0, "应用不存在");
        }
        int act = c.num("act", -1);
        if (act == 0 || act == 2) {
            st.store.downloads.merge(id, 1, Integer::sum);
        }
        return ok();
    }

    // ---- migu resources: the phone fetches them and hands them on to the server ----

    private static List<String> audioNames(JsonObject app) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : State.arr(State.obj(app, "miguinfo"), "miguurl")) {
            names.add(str(e.getAsJsonObject(), "aud_name"));
        }
        return names;
    }

    /**
     * MiGuQueryUpdateReq: -1 when the app is not paid for, 0 (no message) when the server holds the
     * resources already, 1 when the phone is to upload them.
     */
    private static Object miguQuery(State st, Call c) {
        JsonObject app = app(st, c.str("app_id"));
        if (app == null || !app.has("miguinfo")) {
            return fail(0, "资源不存在");
        }
        if (!entitled(st, c.session.account, app)) {
            return fail(-1, "应用未付费");
        }
        JsonObject o = new JsonObject();
        o.addProperty("result", st.store.complete.contains(c.str("respath")) ? 0 : 1);
        return o;
    }

    /** One resource file (headers app_id, respath, aud_name; the body is its text, sealed). */
    private static Object miguUpload(State st, Call c) {
        JsonObject app = app(st, c.headers.getOrDefault("app_id", ""));
        String name = c.headers.getOrDefault("aud_name", "");
        if (app == null || !audioNames(app).contains(name) || c.raw.length == 0) {
            return fail(0, "资源无效");
        }
        st.store.uploads.computeIfAbsent(c.headers.getOrDefault("respath", ""), k -> new LinkedHashSet<>()).add(name);
        return ok();
    }

    /** The end of an upload: 1 when every resource of the app arrived, else 0 with what is missing. */
    private static Object miguEnd(State st, Call c) {
        JsonObject app = app(st, c.str("app_id"));
        String respath = c.str("respath");
        if (app == null) {
            return fail(0, "资源不存在");
        }
        List<String> missing = audioNames(app);
        missing.removeAll(st.store.uploads.getOrDefault(respath, new LinkedHashSet<>()));
        if (!missing.isEmpty()) {
            return fail(0, "资源未上传完整：" + String.join(",", missing));
        }
        st.store.complete.add(respath);
        return ok();
    }

    // ---- books heard chapter by chapter ----

    private static String query(Call c, String name) {
        try {
            return URLDecoder.decode(c.query.getOrDefault(name, ""), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Book (the reading platform's answer): the chapters of the book (a store app whose miguinfo
     * names it; its seed "chapters"), a page of pagecnt from page pageidx (1 first), sortType 1 from
     * the last; each chapter's sound is served with the migu resources. A wrong auth token is refused.
     */
    private static Object chapters(State st, Call c) {
        JsonObject book = null;
        for (JsonElement e : State.arr(store(st), "apps")) {
            if (query(c, "bookId").equals(str(State.obj(e.getAsJsonObject(), "miguinfo"), "book_id"))) {
                book = e.getAsJsonObject();
            }
        }
        JsonObject o = new JsonObject();
        if (book == null || !query(c, "authToken").equals(str(State.obj(book, "miguinfo"), "auth_token"))) {
            o.addProperty("resultCode", book == null ? -1 : -2);
            o.addProperty("resultDesc", book == null ? "书籍不存在" : "鉴权失败");
            return Reply.text(200, "application/json; charset=UTF-8", o.toString());
        }
        String bookId = str(State.obj(book, "miguinfo"), "book_id");
        List<JsonObject> nodes = new ArrayList<>();
        JsonArray chapters = State.arr(book, "chapters");
        for (int i = 0; i < chapters.size(); i++) {
            JsonObject ch = chapters.get(i).getAsJsonObject();
            JsonObject n = new JsonObject();
            n.addProperty("contId", bookId + "_" + (i + 1));
            n.addProperty("name", str(ch, "name"));
            n.addProperty("fileTimeSpan", String.format("%02d:%02d", num(ch, "seconds") / 60, num(ch, "seconds") % 60));
            n.addProperty("playUrl", url(MIGU + str(State.obj(book, "miguinfo"), "respath") + "/" + bookId + "_" + (i + 1) + ".wav"));
            n.addProperty("imageUrl", url(IMAGES + str(book, "app_id") + ".png"));
            n.addProperty("authToken", query(c, "authToken"));
            nodes.add(n);
        }
        if ("1".equals(query(c, "sortType"))) {
            Collections.reverse(nodes);
        }
        int size = Math.max(1, parse(query(c, "pagecnt"), 20));
        JsonArray list = new JsonArray();
        page(nodes, (Math.max(1, parse(query(c, "pageidx"), 1)) - 1) * size, size).forEach(list::add);
        o.addProperty("resultCode", 0);
        o.addProperty("resultDesc", "成功");
        o.addProperty("status", 1);
        o.addProperty("total", nodes.size());
        o.addProperty("bookIcon", url(IMAGES + str(book, "app_id") + ".png"));
        o.add("nodes", list);
        return Reply.text(200, "application/json; charset=UTF-8", o.toString());
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    // ---- the files ----

    private static String packageName(JsonObject app) {
        return str(app, "app_id") + (num(app, "app_type") == 0 ? ".apk" : ".zip");
    }

    /** A package, a picture or a migu sound, with ranges (206) as download managers ask for them. */
    private static Object file(State st, Call c) throws IOException {
        String path = c.path;
        byte[] body;
        String type;
        if (path.startsWith(IMAGES)) {
            body = png(path.hashCode() | 0xff000000, 96, 96);
            type = "image/png";
        } else if (path.startsWith(MIGU)) {
            body = wav(2, path.hashCode());
            type = "audio/wav";
        } else {
            String name = path.substring(FILES.length());
            JsonObject app = app(st, name.replaceAll("\\.(zip|apk)$", ""));
            if (app == null || !name.equals(packageName(app)) || num(app, "app_type") == 0) {
                return Reply.text(404, "text/plain; charset=UTF-8", "no such package: " + name);
            }
            body = packages.computeIfAbsent(name, k -> zip(app));
            type = "application/zip";
        }
        return range(c, body, type);
    }

    private static Reply range(Call c, byte[] body, String type) {
        String range = c.headers.get("range");
        int from = 0;
        int to = body.length - 1;
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] ft = range.substring(6).split("-", -1);
            try {
                from = Integer.parseInt(ft[0].trim());
                to = ft.length > 1 && !ft[1].trim().isEmpty() ? Math.min(to, Integer.parseInt(ft[1].trim())) : to;
            } catch (NumberFormatException e) {
                partial = false;
                from = 0;
            }
        }
        if (partial && from > to) {
            Reply r = Reply.text(416, "text/plain; charset=UTF-8", "range not satisfiable");
            r.headers.put("Content-Range", "bytes */" + body.length);
            return r;
        }
        byte[] part = Arrays.copyOfRange(body, from, to + 1);
        Reply r = new Reply(partial ? 206 : 200, type, part);
        r.headers.put("Accept-Ranges", "bytes");
        r.headers.put("ETag", "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"");
        if (partial) {
            r.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        r.rate = Integer.getInteger("backend.storeRate", 32768);
        return r;
    }

    /**
     * The app's package as the player module reads it: config.xml (JSON: title, type 1 music with
     * audio, lrc and a background; 2 a book of pages with one sound each; 3 cards of pages with
     * several sounds), and the files it names; every entry XOR-ed with the app id.
     */
    private static byte[] zip(JsonObject app) {
        String id = str(app, "app_id");
        int kind = num(app, "app_type") == 7 ? 2 : num(app, "app_type");
        int pages = Math.max(1, num(State.obj(app, "package"), "pages"));
        int seconds = Math.max(1, num(State.obj(app, "package"), "seconds"));
        Map<String, byte[]> files = new LinkedHashMap<>();
        JsonObject config = new JsonObject();
        config.addProperty("title", str(app, "app_name"));
        config.addProperty("type", kind);
        JsonObject screen = new JsonObject();
        screen.addProperty("width", 720);
        screen.addProperty("height", 1280);
        screen.addProperty("bg", "bg.png");
        files.put("bg.png", png(0xff000000 | id.hashCode(), 72, 128));
        if (kind == 1) {
            config.addProperty("audio", "audio.wav");
            config.addProperty("lrc", "lyric.lrc");
            files.put("audio.wav", wav(seconds, id.hashCode()));
            files.put("lyric.lrc", ("[ti:" + str(app, "app_name") + "]\n[00:00.00]" + str(app, "app_name") + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } else {
            JsonArray list = new JsonArray();
            for (int i = 1; i <= pages; i++) {
                JsonObject page = new JsonObject();
                page.addProperty("image", "page" + i + ".png");
                files.put("page" + i + ".png", png(0xff000000 | (id.hashCode() * (i + 7)), 72, 128));
                if (kind == 2) {
                    page.addProperty("audio", "page" + i + ".wav");
                    files.put("page" + i + ".wav", wav(seconds, id.hashCode() + i));
                } else {
                    JsonArray audios = new JsonArray();
                    for (int j = 1; j <= 2; j++) {
                        audios.add("page" + i + "_" + j + ".wav");
                        files.put("page" + i + "_" + j + ".wav", wav(seconds, id.hashCode() + i * 10 + j));
                    }
                    page.add("audios", audios);
                }
                list.add(page);
            }
            screen.add("pages", list);
        }
        JsonArray data = new JsonArray();
        data.add(screen);
        config.add("data", data);
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("config.xml", config.toString().getBytes(StandardCharsets.UTF_8));
        all.putAll(files);
        byte[] key = id.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : all.entrySet()) {
                byte[] b = e.getValue().clone();
                for (int i = 0; i < b.length; i++) {
                    b[i] ^= key[i % key.length];
                }
                ZipEntry entry = new ZipEntry(e.getKey()); // stored as they are, as packages keep media
                CRC32 crc = new CRC32();
                crc.update(b);
                entry.setMethod(ZipEntry.STORED);
                entry.setSize(b.length);
                entry.setCrc(crc.getValue());
                zip.putNextEntry(entry);
                zip.write(b);
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A tone of the given length (8 kHz, 16 bit, mono), its pitch from the seed. */
    private static byte[] wav(int seconds, int seed) {
        int rate = 8000;
        int samples = rate * seconds;
        double hz = 220 + Math.floorMod(seed, 440);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * hz * i / rate) * 8000));
        }
        return b.array();
    }

    /** A plain picture of one colour (PNG, 8-bit RGB). */
    static byte[] png(int argb, int width, int height) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write((argb >> 16) & 0xff);
                raw.write((argb >> 8) & 0xff);
                raw.write(argb & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0).array());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---- for tests: what the other side holds ----

    /** The apps installed on the watch, by id. */
    static List<String> installedOn(State st, int watchId) {
        return new ArrayList<>(st.store.installed(watchId).keySet());
    }

    /** The resource names the server received for a migu resource path. */
    static List<String> uploaded(State st, String respath) {
        return new ArrayList<>(st.store.uploads.getOrDefault(respath, new LinkedHashSet<>()));
    }
}
