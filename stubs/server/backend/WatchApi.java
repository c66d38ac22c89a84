package backend;

import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import static backend.HttpFront.ok;

/** The device server (dev_manage): the watches bound to an account and what they report. */
final class WatchApi {
    private WatchApi() {
    }

    static void register(HttpFront http, State st) {
        int port = BackendServer.DEV_PORT;
        String base = "/dev_manage/second";
        http.add(port, base + "/get_bind_watch_list", Mode.SESSION, c -> bindWatchList(st, c));
    }

    /** BindWatchListRsp: the session's account's watches (WatchInfoRsp each). */
    private static Object bindWatchList(State st, Call c) {
        JsonObject o = ok();
        o.add("bind_list", st.bindList(c.session.account));
        return o;
    }
}
