package backend;

import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;
import backend.HttpFront.Reply;

import java.util.LinkedHashMap;
import java.util.Map;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The device server's profile calls (dev_manage): a new head picture for the account or a bound watch
 * (set_head, an encrypted JPEG body), kept and served back at the URL it answers; the nickname.
 */
final class ProfileApi {
    private static final String HEAD_PATH = "/head";

    private final Map<String, byte[]> heads = new LinkedHashMap<>(); // file name -> JPEG

    private ProfileApi() {
    }

    static void register(HttpFront http, State st) {
        ProfileApi api = new ProfileApi();
        int port = BackendServer.DEV_PORT;
        String base = "/dev_manage/second";
        http.add(port, base + "/set_head", Mode.RAW_SESSION, c -> api.setHead(st, c));
        http.add(port, base + "/update_app_nickname", Mode.SESSION, c -> nickname(c));
        http.add(port, HEAD_PATH, Mode.GET, c -> api.head(c));
    }

    /** Headers app_userid, watch_userid, head_type ("0"/"app" the account, "1" a watch); SetHeadIconRsp. */
    private Object setHead(State st, Call c) {
        State.Account a = c.session.account;
        if (c.raw.length < 4 || (c.raw[0] & 0xff) != 0xff || (c.raw[1] & 0xff) != 0xd8) {
            return fail(-1, "图片格式错误");
        }
        String type = c.headers.getOrDefault("head_type", "0");
        State.Binding watch = null;
        if ("1".equals(type)) {
            try {
                watch = st.binding(a, Integer.parseInt(c.headers.getOrDefault("watch_userid", "").trim()));
            } catch (NumberFormatException e) {
                // no watch named
            }
            if (watch == null) {
                return fail(-1, "未绑定该手表");
            }
        }
        String name = (watch == null ? "u" + a.id : "w" + watch.watch.id) + "_" + (heads.size() + 1) + ".jpg";
        heads.put(name, c.raw);
        String url = "http://dev.server.example:" + BackendServer.DEV_PORT + HEAD_PATH + "?name=" + name;
        if (watch == null) {
            a.headUrl = url;
        } else {
            watch.watch.info.addProperty("head_url", url);
        }
        JsonObject o = ok();
        o.addProperty("head_url", url);
        return o;
    }

    private Object head(Call c) {
        byte[] jpeg = heads.get(c.query.getOrDefault("name", ""));
        return jpeg == null ? Reply.text(404, "text/plain; charset=UTF-8", "no such picture")
                : new Reply(200, "image/jpeg", jpeg);
    }

    /** UpdateNicknameReq: nickname (and its pinyin initials). */
    private static Object nickname(Call c) {
        String nickname = c.str("nickname");
        if (nickname == null || nickname.trim().isEmpty()) {
            return fail(-1, "昵称不能为空");
        }
        c.session.account.nickname = nickname.trim();
        return ok();
    }
}
