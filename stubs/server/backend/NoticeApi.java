package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;
import backend.HttpFront.Reply;

import java.util.ArrayList;
import java.util.List;

import static backend.HttpFront.ok;
import static backend.WebApi.escape;

/**
 * The operator's bulletins (app_manage query_bulletin), from the seed's notices (title, text, days_ago,
 * page = the page's body), each with its own web page.
 */
final class NoticeApi {
    private static final String PAGE_PATH = "/bulletin";

    private JsonObject loadedSeed; // the seed the notices below were made from (a reset makes them anew)
    private final List<JsonObject> notices = new ArrayList<>(); // NoticeData each, oldest first
    private final List<String> pages = new ArrayList<>();

    private NoticeApi() {
    }

    static void register(HttpFront http, State st) {
        NoticeApi api = new NoticeApi();
        int port = BackendServer.MANAGE_PORT;
        http.add(port, "/app_manage/second/query_bulletin", Mode.SESSION, c -> api.query(st, c));
        http.add(port, PAGE_PATH, Mode.GET, c -> api.page(st, c));
    }

    /** The notices with their times fixed when the seed is (re)loaded: seconds since 1970, as the app keeps them. */
    private void load(State st) {
        if (loadedSeed == st.seed) {
            return;
        }
        loadedSeed = st.seed;
        notices.clear();
        pages.clear();
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : State.arr(st.seed, "notices")) {
            JsonObject n = e.getAsJsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("title", n.get("title").getAsString());
            data.addProperty("text", n.get("text").getAsString());
            data.addProperty("time", now - n.get("days_ago").getAsLong() * 86400);
            data.addProperty("url", "http://manage.server.example:" + BackendServer.MANAGE_PORT + PAGE_PATH + "?id="
                    + (notices.size() + 1));
            notices.add(data);
            pages.add("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(n.get("title").getAsString())
                    + "</title></head><body><h2>" + escape(n.get("title").getAsString()) + "</h2><p>"
                    + escape(n.has("page") ? n.get("page").getAsString() : n.get("text").getAsString())
                    + "</p></body></html>");
        }
    }

    /** NoticeReq (last_time: the newest notice the phone has) -> NoticeRsp: the newer ones, unread. */
    private Object query(State st, Call c) {
        load(st);
        long last = c.num("last_time", 0);
        JsonArray list = new JsonArray();
        for (JsonObject n : notices) {
            if (n.get("time").getAsLong() > last) {
                JsonObject item = n.deepCopy();
                item.addProperty("flag", 0);
                list.add(item);
            }
        }
        JsonObject o = ok();
        o.add("bullein_list", list);
        return o;
    }

    private Object page(State st, Call c) {
        load(st);
        int id;
        try {
            id = Integer.parseInt(c.query.getOrDefault("id", ""));
        } catch (NumberFormatException e) {
            id = 0;
        }
        return id < 1 || id > pages.size() ? Reply.text(404, "text/plain; charset=UTF-8", "no such notice")
                : Reply.text(200, "text/html; charset=UTF-8", pages.get(id - 1));
    }
}
