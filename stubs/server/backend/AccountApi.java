/*
 * Serves the login port's account calls and the app package download. Handlers read fields from
 * the call, check them in order and answer with a negative fail code and message on the first
 * failed check. Registering and changing a password both use up an SMS verify code held in the
 * shared State. Registering and logging in both open a new session and answer through loginRsp,
 * which adds the bound watches, the seed's refresh time and the first-recharge offer. The version
 * check compares the installed version with State's newest and oldest allowed versions.
 */
package backend;

import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;
import backend.HttpFront.Reply;

import java.io.File;
import java.nio.file.Files;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/** The login server (login_manage): SMS code, register, login, password, version check, the APK. */
final class AccountApi {
    private static final String APK_PATH = "/download/fwatch.apk";

    private AccountApi() {
    }

    static void register(HttpFront http, State st) {
        int port = BackendServer.LOGIN_PORT;
        String base = "/login_manage/second";
        http.add(port, base + "/get_verify_code", Mode.KEY, c -> verifyCode(st, c));
        http.add(port, base + "/register", Mode.KEY_TOKEN, c -> registerAccount(st, c));
        http.add(port, base + "/login", Mode.KEY_TOKEN, c -> login(st, c));
        http.add(port, base + "/modify_password", Mode.KEY, c -> modifyPassword(st, c));
        http.add(port, base + "/new_version", Mode.KEY, c -> newVersion(st, c));
        http.add(port, APK_PATH, Mode.GET, c -> apk(st));
    }

    static boolean isMobile(String s) {
        return s != null && s.matches("1\\d{10}");
    }

    /** The password field of LoginReq/RegisterReq (app_password, the name the other requests use). */
    private static String password(Call c) {
        String p = c.str("app_password");
        return p != null ? p : c.str("password");
    }

    private static Object verifyCode(State st, Call c) {
        String mobile = c.str("mobile");
        if (!isMobile(mobile)) {
            return fail(-1, "手机号码无效");
        }
        st.newVerifyCode(mobile);
        return ok();
    }

    private static Object registerAccount(State st, Call c) {
        String mobile = c.str("mobile");
        String password = password(c);
        String nickname = c.str("nickname");
        if (!isMobile(mobile)) {
            return fail(-1, "手机号码无效");
        }
        if (st.accounts.containsKey(mobile)) {
            return fail(-2, "该号码已注册");
        }
        if (password == null || password.isEmpty() || nickname == null || nickname.trim().isEmpty()) {
            return fail(-1, "密码和昵称不能为空");
        }
        if (!st.takeVerifyCode(mobile, c.num("verify_code", -1))) {
            return fail(-3, "验证码错误");
        }
        State.Account a = st.createAccount(mobile, password, nickname.trim());
        c.newSession = st.newSession(a);
        return loginRsp(st, c.newSession);
    }

    private static Object login(State st, Call c) {
        State.Account a = st.accounts.get(c.str("mobile"));
        if (a == null) {
            return fail(-4, "账号不存在");
        }
        String password = password(c);
        if (password == null || !password.equalsIgnoreCase(a.password)) {
            return fail(-1, "密码错误");
        }
        c.newSession = st.newSession(a);
        return loginRsp(st, c.newSession);
    }

    /** LoginRsp: the account, its new token and the watches bound to it. */
    static JsonObject loginRsp(State st, State.Session s) {
        State.Account a = s.account;
        JsonObject o = ok();
        o.addProperty("app_userid", a.id);
        o.addProperty("nickname", a.nickname);
        o.addProperty("head_url", a.headUrl);
        o.addProperty("token", s.token);
        o.add("bind_list", st.bindList(a));
        JsonObject login = State.obj(st.seed, "login");
        o.addProperty("refresh_time", login.has("refresh_time") ? login.get("refresh_time").getAsInt() : 120);
        // the first-recharge offer stays until the account has recharged once
        JsonObject first = State.obj(State.obj(st.seed, "recharge"), "first");
        o.addProperty("isFirst", !a.recharged);
        if (first.has("price")) {
            o.addProperty("paySource", first.get("price").getAsInt());
            o.addProperty("payDest", first.get("recharge").getAsInt());
            o.addProperty("payTime", first.get("interval").getAsInt());
        }
        return o;
    }

    private static Object modifyPassword(State st, Call c) {
        String mobile = c.str("mobile");
        String password = c.str("new_pwd");
        State.Account a = st.accounts.get(mobile);
        if (a == null) {
            return fail(-4, "账号不存在");
        }
        if (password == null || password.isEmpty()) {
            return fail(-1, "密码不能为空");
        }
        if (!st.takeVerifyCode(mobile, c.num("verify_code", -1))) {
            return fail(-3, "验证码错误");
        }
        a.password = password;
        return ok();
    }

    /** CheckVersionRsp: 0 up to date, 1 a newer version may be installed, 2 it must be. */
    private static Object newVersion(State st, Call c) {
        int installed = c.num("version", 0);
        JsonObject app = State.obj(st.seed, "app");
        JsonObject o = new JsonObject();
        if (installed >= st.appVersion) {
            o.addProperty("result", 0);
            return o;
        }
        o.addProperty("result", installed < st.appMinVersion ? 2 : 1);
        o.addProperty("version", st.appVersion);
        o.addProperty("update_tips", app.has("tips") ? app.get("tips").getAsString() : "");
        o.addProperty("url", "http://" + BackendServer.LOGIN_HOST + ":" + BackendServer.LOGIN_PORT + APK_PATH);
        return o;
    }

    private static Object apk(State st) throws Exception {
        JsonObject app = State.obj(st.seed, "app");
        File f = BackendServer.dataFile(app.has("apk") ? app.get("apk").getAsString() : "fwatch.apk");
        if (!f.isFile()) {
            return Reply.text(404, "text/plain; charset=UTF-8", "no package at " + f);
        }
        return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
    }
}
