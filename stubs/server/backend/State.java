package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in knows, in memory: accounts and their logins, watches (from the seed) and who
 * is bound to them, SMS verify codes, friends, groups, undelivered chat messages, orders. Whoever reads
 * or changes it holds the lock on this object.
 */
final class State {
    static final DateTimeFormatter CHAT_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    static final DateTimeFormatter LBS_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Account {
        final int id;
        final String mobile;
        String password; // md5 hex, as the app sends it
        String nickname;
        String headUrl = "";
        boolean recharged;
        int balance; // in fen, the unit of the recharge offers; recharges add, store purchases spend
        final List<JsonObject> consumes = new ArrayList<>(); // GetConsumeRsp.Consume each: what was bought
        Session session; // the current login
        final List<Session> oldSessions = new ArrayList<>(); // replaced logins: answered with -201
        final List<Binding> bindings = new ArrayList<>();
        final Map<Integer, String> friends = new LinkedHashMap<>(); // app friends: account id -> mark name
        final List<ChatMsg> offline = new ArrayList<>(); // messages waiting for the next sign-in
        int friendVersion = 1; // bumped whenever the chat friend list (2014) changes

        Account(int id, String mobile) {
            this.id = id;
            this.mobile = mobile;
        }

        /** The current login first, then the replaced ones. */
        List<Session> logins() {
            List<Session> list = new ArrayList<>();
            if (session != null) {
                list.add(session);
            }
            list.addAll(oldSessions);
            return list;
        }
    }

    static final class Session {
        final Account account;
        final String token; // fits the 32-byte token field of the chat sign-in
        final String note; // the session AES key (the app's userNote)

        Session(Account account, String token, String note) {
            this.account = account;
            this.token = token;
            this.note = note;
        }

        boolean current() {
            return account.session == this;
        }
    }

    /** A watch: what the device itself reports comes from the seed (info = WatchInfoRsp fields). */
    static final class Watch {
        final int id;
        final JsonObject info; // watch_userid, name, watch_mobile, model, os, version, company, capability, power, online, ...
        final JsonObject device; // bind_code, position, trail, loc_mode, steps_today, praise_total
        final List<Integer> commands = new ArrayList<>(); // command-socket commands the watch received

        Watch(JsonObject info, JsonObject device) {
            this.id = info.get("watch_userid").getAsInt();
            this.info = info;
            this.device = device;
        }

        boolean online() {
            return info.has("online") && info.get("online").getAsBoolean();
        }

        String name() {
            return info.has("name") ? info.get("name").getAsString() : Integer.toString(id);
        }

        String mobile() {
            return info.has("watch_mobile") ? info.get("watch_mobile").getAsString() : "";
        }

        String headUrl() {
            return info.has("head_url") ? info.get("head_url").getAsString() : "";
        }
    }

    static final class Binding {
        final Account account;
        final Watch watch;
        String relation; // what the child calls this user (爸爸, 妈妈, ...)
        String markName; // what this user calls the watch; null = the watch's own name
        boolean admin; // the first user bound to a watch

        Binding(Account account, Watch watch) {
            this.account = account;
            this.watch = watch;
        }
    }

    static final class Group {
        final int id;
        String name;
        final int masterId;
        final List<Integer> members = new ArrayList<>();
        int version = 1;

        Group(int id, String name, int masterId) {
            this.id = id;
            this.name = name;
            this.masterId = masterId;
        }
    }

    static final class ChatMsg {
        final int fromId;
        final int groupId; // 0 = private
        final int type; // 0 text, 1 voice, 2 picture
        final byte[] data;
        final String time; // yyyyMMddHHmmss

        ChatMsg(int fromId, int groupId, int type, byte[] data, String time) {
            this.fromId = fromId;
            this.groupId = groupId;
            this.type = type;
            this.data = data;
            this.time = time;
        }
    }

    JsonObject seed = new JsonObject();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Account> accountsById = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<Integer, Watch> watches = new LinkedHashMap<>();
    final Map<String, Integer> verifyCodes = new LinkedHashMap<>();
    final List<Group> groups = new ArrayList<>();
    final ChatApi.Talk talk = new ChatApi.Talk(); // open friend requests, messages that reached watches
    final WatchCare.Care care = new WatchCare.Care(); // bind requests, watch Wi-Fi, firewall, watch contacts
    final StoreApi.Shelf store = new StoreApi.Shelf(); // purchases, subscriptions, the watches' apps, downloads
    final List<JsonObject> orders = new ArrayList<>();
    int appVersion;
    int appMinVersion;
    private int nextId;

    /** Forgets everything and starts again from the seed. */
    void load(JsonObject seed) {
        this.seed = seed;
        accounts.clear();
        accountsById.clear();
        sessions.clear();
        watches.clear();
        verifyCodes.clear();
        groups.clear();
        talk.clear();
        care.clear();
        orders.clear();
        nextId = 10001;
        JsonObject app = obj(seed, "app");
        appVersion = app.has("version") ? app.get("version").getAsInt() : 1;
        appMinVersion = app.has("min_version") ? app.get("min_version").getAsInt() : 0;
        for (JsonElement e : arr(seed, "watches")) {
            JsonObject w = e.getAsJsonObject().deepCopy();
            JsonObject info = w.remove("info").getAsJsonObject();
            Watch watch = new Watch(info, w);
            watches.put(watch.id, watch);
        }
        for (JsonElement e : arr(seed, "accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account acct = createAccount(a.get("mobile").getAsString(), md5(a.get("password").getAsString()),
                    a.get("nickname").getAsString());
            if (a.has("head_url")) {
                acct.headUrl = a.get("head_url").getAsString();
            }
            if (a.has("balance")) {
                acct.balance = a.get("balance").getAsInt();
            }
            for (JsonElement c : arr(a, "consumes")) { // purchases made before, days_ago days back
                JsonObject item = c.getAsJsonObject().deepCopy();
                item.addProperty("time", LocalDateTime.now().minusDays(item.remove("days_ago").getAsInt()).format(LBS_TIME));
                acct.consumes.add(item);
            }
            for (JsonElement b : arr(a, "watches")) {
                JsonObject bo = b.getAsJsonObject();
                Watch w = watches.get(bo.get("watch_userid").getAsInt());
                if (w == null) {
                    throw new IllegalArgumentException("seed: account " + acct.mobile + " names no known watch: " + bo);
                }
                Binding binding = bind(acct, w, bo.has("relation") ? bo.get("relation").getAsString() : null);
                if (bo.has("markName")) {
                    binding.markName = bo.get("markName").getAsString();
                }
            }
        }
        store.load(this);
    }

    Account createAccount(String mobile, String md5Password, String nickname) {
        while (watches.containsKey(nextId) || accountsById.containsKey(nextId)) {
            nextId++;
        }
        Account a = new Account(nextId++, mobile);
        a.password = md5Password;
        a.nickname = nickname;
        accounts.put(mobile, a);
        accountsById.put(a.id, a);
        return a;
    }

    /** A new login: a new token and session key; the previous login is kept only to answer -201. */
    Session newSession(Account a) {
        if (a.session != null) {
            a.oldSessions.add(0, a.session);
            if (a.oldSessions.size() > 8) {
                sessions.remove(a.oldSessions.remove(8).token);
            }
        }
        Session s = new Session(a, Aes.randomKey(32), Aes.randomKey(16));
        a.session = s;
        sessions.put(s.token, s);
        return s;
    }

    /** Issues a new SMS code for the number and prints it, as the SMS gateway would deliver it. */
    int newVerifyCode(String mobile) {
        int code = Aes.randomInt(100000, 1000000);
        verifyCodes.put(mobile, code);
        System.out.println("verify code for " + mobile + ": " + code);
        return code;
    }

    /** True (and the code is used up) when it is the one last sent to the number. */
    boolean takeVerifyCode(String mobile, int code) {
        Integer sent = verifyCodes.get(mobile);
        if (sent == null || sent != code) {
            return false;
        }
        verifyCodes.remove(mobile);
        return true;
    }

    Binding bind(Account a, Watch w, String relation) {
        for (Binding b : a.bindings) {
            if (b.watch == w) {
                return b;
            }
        }
        Binding b = new Binding(a, w);
        b.relation = relation;
        b.admin = bindingsOf(w).isEmpty();
        a.bindings.add(b);
        a.friendVersion++;
        return b;
    }

    /**
     * Spends from the account's balance for a purchase and records it for get_consume (type 0 bought
     * for the phone, 1 for a watch); false, and nothing spent, when the balance is too low.
     */
    boolean spend(Account a, int price, String appName, String buyItem, int type) {
        if (price < 0 || a.balance < price) {
            return false;
        }
        a.balance -= price;
        JsonObject c = new JsonObject();
        c.addProperty("app_name", appName);
        c.addProperty("buy_item", buyItem);
        c.addProperty("price", price);
        c.addProperty("time", now(LBS_TIME));
        c.addProperty("type", type);
        a.consumes.add(c);
        return true;
    }

    List<Binding> bindingsOf(Watch w) {
        List<Binding> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            for (Binding b : a.bindings) {
                if (b.watch == w) {
                    list.add(b);
                }
            }
        }
        return list;
    }

    Binding binding(Account a, int watchUserId) {
        for (Binding b : a.bindings) {
            if (b.watch.id == watchUserId) {
                return b;
            }
        }
        return null;
    }

    /** The watch as one bound user sees it (a WatchInfoRsp). */
    JsonObject watchInfo(Binding b) {
        JsonObject o = b.watch.info.deepCopy();
        if (b.markName != null) {
            o.addProperty("markName", b.markName);
        }
        return o;
    }

    JsonArray bindList(Account a) {
        JsonArray list = new JsonArray();
        for (Binding b : a.bindings) {
            list.add(watchInfo(b));
        }
        return list;
    }

    static String now(DateTimeFormatter f) {
        return LocalDateTime.now().format(f);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return Aes.hex(d).toLowerCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject obj(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonObject() ? o.getAsJsonObject(name) : new JsonObject();
    }

    static JsonArray arr(JsonObject o, String name) {
        return o != null && o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }
}
