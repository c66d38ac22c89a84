package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * A stand-in for the app's servers, which cannot be had: the HTTP API (login, dev, account, lbs, app
 * manage, offline, course, habit), the chat socket, the command socket, the help page and the payment
 * order server, all on 127.0.0.1 at the ports the app's util/ServerConfig names (the host names map to
 * this machine through stubs/hosts). It speaks the app's protocol (AES bodies, the key-token exchange,
 * result codes, the ZPTT and ZFWL frames) and answers from state kept in memory; what only a watch
 * would tell comes from the seed file stubs/seed.json (or -Dbackend.seed=FILE).
 *
 * Alone: {@code mvn -B -q test-compile exec:java -Dexec.mainClass=backend.BackendServer
 * -Dexec.classpathScope=test} (runs until killed; the SMS verify codes it "sends" are printed on its
 * standard output). In a test: {@link #start()} once per JVM, then the static accessors below.
 */
public final class BackendServer {
    static final String LOGIN_HOST = "login.server.example";
    static final String TALK_HOST = "talk.server.example";
    static final String ORDER_HOST = "order.example";
    static final int LOGIN_PORT = 9700;
    static final int DEV_PORT = 9029;
    static final int ACCOUNT_PORT = 9031;
    static final int LBS_PORT = 9101;
    static final int MANAGE_PORT = 9032; // app_manage/second and app_manage/migu_second
    static final int OFFLINE_PORT = 9030;
    static final int COURSE_PORT = 9100;
    static final int HABIT_PORT = 9300;
    static final int HELP_PORT = 9060;
    static final int ORDER_PORT = 8989; // imorder / orders / order .example
    static final int GIFT_PORT = 8085; // the praise server, api.watch-service.example
    static final int TALK_PORT = 9028;
    static final int CMD_PORT = 9800;
    private static final int[] HTTP_PORTS = {LOGIN_PORT, DEV_PORT, ACCOUNT_PORT, LBS_PORT, MANAGE_PORT, OFFLINE_PORT,
            COURSE_PORT, HABIT_PORT, HELP_PORT, ORDER_PORT, GIFT_PORT};

    /**
     * The running server's accessors, kept where every class loader of the JVM finds them (Robolectric
     * may load this class more than once): {operation, arguments} -> result, JDK types only.
     */
    private static final String GLOBAL = "backend.server.api";
    private static BackendServer instance;

    private final Function<Object[], Object> api;
    private State state;
    private ChatServer chat;
    private ChatApi talk;
    private CmdServer cmd;
    private HttpFront http;

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Starts the stand-in once per JVM (later calls return the same instance). */
    @SuppressWarnings("unchecked")
    public static BackendServer start() {
        synchronized (System.getProperties()) {
            if (instance == null) {
                Object running = System.getProperties().get(GLOBAL);
                instance = running instanceof Function ? new BackendServer((Function<Object[], Object>) running)
                        : new BackendServer();
            }
            return instance;
        }
    }

    private BackendServer(Function<Object[], Object> running) {
        this.api = running;
    }

    private BackendServer() {
        state = new State();
        state.load(readSeed());
        http = new HttpFront(state);
        AccountApi.register(http, state);
        WatchApi.register(http, state);
        WebApi.register(http, state);
        MoneyApi.register(http, state);
        ProfileApi.register(http, state);
        NoticeApi.register(http, state);
        GiftApi.register(http, state);
        CourseApi.register(http, state);
        HabitApi.register(http, state);
        LbsApi.register(http, state);
        StoreApi.register(http, state);
        chat = new ChatServer(state);
        talk = ChatApi.register(http, chat, state);
        cmd = new CmdServer(state);
        WatchCare.register(http, state, cmd);
        WatchContacts.register(chat, state);
        int port = 0;
        try {
            for (int p : HTTP_PORTS) {
                port = p;
                http.listen(p);
            }
            port = TALK_PORT;
            chat.listen(TALK_PORT);
            port = CMD_PORT;
            cmd.listen(CMD_PORT);
        } catch (IOException e) {
            throw new IllegalStateException("port " + port + " is taken (is another stand-in running?)", e);
        }
        api = this::local;
        System.getProperties().put(GLOBAL, api);
        System.out.println("backend stand-in: http on 127.0.0.1 ports 9700 9029 9031 9101 9032 9030 9100 9300 9060 8989 8085,"
                + " chat on " + TALK_PORT + ", commands on " + CMD_PORT);
    }

    private static JsonObject readSeed() {
        File f = dataFile(System.getProperty("backend.seed", "stubs/seed.json"));
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            System.err.println("backend stand-in: no seed at " + f + ", starting empty");
            return new JsonObject();
        }
    }

    /** A path from the seed or a setting: relative ones are taken from the working directory. */
    static File dataFile(String path) {
        File f = new File(path);
        return f.isAbsolute() ? f : new File(System.getProperty("user.dir"), path);
    }

    /** The host name the chat sign-in (2002) sends the app on to: this listener. */
    static String talkHost() {
        return System.getProperty("backend.talkHost", TALK_HOST);
    }

    static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, "backend-" + name);
        t.setDaemon(true);
        t.start();
    }

    // ---- accessors for tests (each starts the stand-in if it is not running) ----

    /** The last SMS verify code sent to the number and not used yet, or null. */
    public static String lastVerifyCode(String mobile) {
        return (String) call("lastVerifyCode", mobile);
    }

    /** Makes an account (as if registered) unless the number has one; returns its user id. */
    public static int addAccount(String mobile, String password, String nickname) {
        return (Integer) call("addAccount", mobile, password, nickname);
    }

    /** The account's user id, or null when the number has no account. */
    public static Integer userId(String mobile) {
        return (Integer) call("userId", mobile);
    }

    /** Binds a seed watch to the account (as the binding screens would); false when either is unknown. */
    public static boolean bindWatch(String mobile, int watchUserId, String relation) {
        return (Boolean) call("bindWatch", mobile, watchUserId, relation);
    }

    /** True while the account is signed in on the chat socket. */
    public static boolean isChatOnline(String mobile) {
        return (Boolean) call("isChatOnline", mobile);
    }

    /** True while the account's current login is signed in on the command socket. */
    public static boolean isCmdOnline(String mobile) {
        return (Boolean) call("isCmdOnline", mobile);
    }

    /**
     * The account logs in on another phone (its login here is replaced: session calls get -201); with
     * chat, that phone also signs in on the chat socket (this phone's connection gets 2053).
     */
    public static boolean loginElsewhere(String mobile, boolean chat) {
        return (Boolean) call("loginElsewhere", mobile, chat);
    }

    /** The account's chat connection breaks (a network fault); the app connects and signs in again. */
    public static void dropChat(String mobile) {
        call("dropChat", mobile);
    }

    /** True when the HTTP side has answered every request and had none for the given time. */
    public static boolean httpQuietFor(long millis) {
        return (Boolean) call("httpQuietFor", millis);
    }

    /** Switches a watch on or off line (as the device would). */
    public static void setWatchOnline(int watchUserId, boolean online) {
        call("setWatchOnline", watchUserId, online);
    }

    /** The watch's firmware is updated to the version (as the device would report it). */
    public static void setWatchVersion(int watchUserId, int version) {
        call("setWatchVersion", watchUserId, version);
    }

    /** The command-socket commands the watch has carried out, oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Integer> watchCommands(int watchUserId) {
        return (List<Integer>) call("watchCommands", watchUserId);
    }

    /** The watch sends a text message to each account bound to it: at once (2005), or at sign-in (2002). */
    public static boolean sendFromWatch(int watchUserId, String text) {
        return (Boolean) call("sendFromWatch", watchUserId, text);
    }

    /** Another account sends a text message to an account (a friend) or into a group it is in; 0 when sent. */
    public static int sendMessage(String fromMobile, String toMobile, String text) {
        return (Integer) call("sendMessage", fromMobile, toMobile, text);
    }

    public static int sendGroupMessage(String fromMobile, int groupId, String text) {
        return (Integer) call("sendGroupMessage", fromMobile, groupId, text);
    }

    /** Another account asks an account to be friends (as its add-friend screen would); 0 when filed. */
    public static int requestFriend(String fromMobile, String toMobile, String message) {
        return (Integer) call("requestFriend", fromMobile, toMobile, message);
    }

    /** The messages of the friend requests waiting for the account's answer. */
    @SuppressWarnings("unchecked")
    public static List<String> friendRequests(String mobile) {
        return (List<String>) call("friendRequests", mobile);
    }

    /** The account answers the request another account made to it (as its verification screen would). */
    public static int answerFriendRequest(String mobile, String askerMobile, boolean accept) {
        return (Integer) call("answerFriendRequest", mobile, askerMobile, accept);
    }

    /** The mobiles of the account's app friends, each with the mark name it gave ("mobile:mark"). */
    @SuppressWarnings("unchecked")
    public static List<String> friends(String mobile) {
        return (List<String>) call("friends", mobile);
    }

    /** What reached the account (or the watch, by its id) and waits there: "fromId:text", "fromId:groupId:text". */
    @SuppressWarnings("unchecked")
    public static List<String> waitingMessages(Object mobileOrWatchId) {
        return (List<String>) call("waitingMessages", mobileOrWatchId);
    }

    /** The account's phone loses (false) or regains (true) its way to the chat server; HTTP still works. */
    public static void setChatReachable(String mobile, boolean reachable) {
        call("setChatReachable", mobile, reachable);
    }

    /** Another account makes a group with some of its friends (as its own app would); the group id. */
    public static int createGroup(String ownerMobile, String name, String... memberMobiles) {
        return (Integer) call("createGroup", ownerMobile, name, memberMobiles);
    }

    /** The account's groups, each as "name:member ids". */
    @SuppressWarnings("unchecked")
    public static List<String> groups(String mobile) {
        return (List<String>) call("groups", mobile);
    }

    /** The commands the account's phone was sent over the command socket by another user (e.g. 16), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Integer> commandsTo(String mobile) {
        return (List<Integer>) call("commandsTo", mobile);
    }

    /** The account answers a watch's friend request (2017) as its verification screen would; false if none. */
    public static boolean answerWatchFriendRequest(String mobile, int watchUserId, boolean accept) {
        return (Boolean) call("answerWatchFriendRequest", mobile, watchUserId, accept);
    }

    /** The newest app version offered, and the oldest one that may stay installed. */
    public static void setAppVersion(int version, int minVersion) {
        call("setAppVersion", version, minVersion);
    }

    /** The watch reports a fix taken secondsAgo seconds back (as the device would): it joins the trail and becomes the position. */
    public static void watchFix(int watchUserId, double lat, double lng, int precision, int type, int secondsAgo) {
        call("watchFix", watchUserId, lat, lng, precision, type, secondsAgo);
    }

    /** The store apps installed on the watch (app ids), as the watch holds them. */
    @SuppressWarnings("unchecked")
    public static List<String> watchApps(int watchUserId) {
        return (List<String>) call("watchApps", watchUserId);
    }

    /** The migu resource files (names) the server has received for a resource path. */
    @SuppressWarnings("unchecked")
    public static List<String> miguUploads(String respath) {
        return (List<String>) call("miguUploads", respath);
    }

    /** Back to the seed: every account, login, binding and message made since is gone. */
    public static void reset() {
        call("reset");
    }

    private static Object call(String op, Object... args) {
        return start().api.apply(new Object[] {op, args});
    }

    private Object local(Object[] call) {
        String op = (String) call[0];
        Object[] a = (Object[]) call[1];
        synchronized (state) {
            State.Account acct = a.length > 0 && a[0] instanceof String ? state.accounts.get((String) a[0]) : null;
            State.Watch watch = a.length > 0 && a[0] instanceof Integer ? state.watches.get((Integer) a[0]) : null;
            switch (op) {
                case "lastVerifyCode": {
                    Integer code = state.verifyCodes.get((String) a[0]);
                    return code == null ? null : code.toString();
                }
                case "addAccount":
                    if (acct == null) {
                        acct = state.createAccount((String) a[0], State.md5((String) a[1]), (String) a[2]);
                    }
                    return acct.id;
                case "userId":
                    return acct == null ? null : acct.id;
                case "bindWatch": {
                    State.Watch w = state.watches.get((Integer) a[1]);
                    if (acct == null || w == null) {
                        return false;
                    }
                    state.bind(acct, w, (String) a[2]);
                    return true;
                }
                case "isChatOnline":
                    return acct != null && chat.isOnline(acct.id);
                case "isCmdOnline":
                    return acct != null && cmd.isSignedIn(acct.id);
                case "loginElsewhere":
                    if (acct == null) {
                        return false;
                    }
                    state.newSession(acct);
                    if ((Boolean) a[1]) {
                        chat.kick(acct.id);
                    }
                    return true;
                case "dropChat":
                    if (acct != null) {
                        chat.drop(acct.id);
                    }
                    return null;
                case "httpQuietFor":
                    return http.quietFor((Long) a[0]);
                case "setWatchOnline":
                    if (watch != null) {
                        watch.info.addProperty("online", (Boolean) a[1]);
                    }
                    return null;
                case "setWatchVersion":
                    if (watch != null) {
                        watch.info.addProperty("version", (Integer) a[1]);
                    }
                    return null;
                case "watchCommands":
                    return watch == null ? new ArrayList<Integer>() : new ArrayList<>(watch.commands);
                case "sendFromWatch": {
                    if (watch == null) {
                        return false;
                    }
                    State.ChatMsg m = new State.ChatMsg(watch.id, 0, 0, ((String) a[1]).getBytes(StandardCharsets.UTF_8),
                            State.now(State.CHAT_TIME));
                    for (State.Binding b : state.bindingsOf(watch)) {
                        chat.deliver(b.account, m);
                    }
                    return true;
                }
                case "sendMessage": {
                    State.Account to = state.accounts.get((String) a[1]);
                    return acct == null || to == null ? 4000 : talk.sendMessage(acct.id, to.id, false, 0,
                            ((String) a[2]).getBytes(StandardCharsets.UTF_8));
                }
                case "sendGroupMessage":
                    return acct == null ? 4000 : talk.sendMessage(acct.id, (Integer) a[1], true, 0,
                            ((String) a[2]).getBytes(StandardCharsets.UTF_8));
                case "requestFriend": {
                    State.Account to = state.accounts.get((String) a[1]);
                    return acct == null || to == null ? 4000 : talk.requestFriend(acct, to.id, (String) a[2]);
                }
                case "friendRequests": {
                    List<String> list = new ArrayList<>();
                    for (ChatApi.Request r : state.talk.requests) {
                        if (acct != null && r.ownerId == acct.id) {
                            list.add(r.message);
                        }
                    }
                    return list;
                }
                case "answerFriendRequest": {
                    State.Account asker = state.accounts.get((String) a[1]);
                    if (acct == null || asker == null) {
                        return 4000;
                    }
                    for (ChatApi.Request r : state.talk.requests) {
                        if (r.ownerId == acct.id && r.askerId == asker.id) {
                            return talk.answerRequest(acct, r.msgId, (Boolean) a[2]);
                        }
                    }
                    return 4005;
                }
                case "friends": {
                    List<String> list = new ArrayList<>();
                    if (acct != null) {
                        for (java.util.Map.Entry<Integer, String> f : acct.friends.entrySet()) {
                            list.add(state.accountsById.get(f.getKey()).mobile + ":" + f.getValue());
                        }
                    }
                    return list;
                }
                case "waitingMessages":
                    return acct != null ? ChatApi.waiting(state, acct.id)
                            : watch != null ? ChatApi.waiting(state, watch.id) : new ArrayList<String>();
                case "setChatReachable":
                    if ((Boolean) a[1]) {
                        chat.unreachable.remove(acct.id);
                    } else {
                        chat.unreachable.add(acct.id);
                        chat.drop(acct.id);
                    }
                    return null;
                case "createGroup": {
                    State.Group g = talk.newGroup(acct, (String) a[1]);
                    for (String m : (String[]) a[2]) {
                        talk.putMember(acct, g, state.accounts.get(m).id);
                    }
                    return g.id;
                }
                case "groups": {
                    List<String> list = new ArrayList<>();
                    for (State.Group g : state.groups) {
                        if (acct != null && g.members.contains(acct.id)) {
                            list.add(g.name + ":" + g.members);
                        }
                    }
                    return list;
                }
                case "commandsTo":
                    return acct == null ? new ArrayList<Integer>() : cmd.relayed(acct.id);
                case "answerWatchFriendRequest":
                    return acct != null && WatchContacts.answer(state, chat, acct, (Integer) a[1], (Boolean) a[2]);
                case "setAppVersion":
                    state.appVersion = (Integer) a[0];
                    state.appMinVersion = (Integer) a[1];
                    return null;
                case "watchFix":
                    if (watch != null) {
                        LbsApi.report(watch, (Double) a[1], (Double) a[2], (Integer) a[3], (Integer) a[4], (Integer) a[5]);
                    }
                    return null;
                case "watchApps":
                    return StoreApi.installedOn(state, (Integer) a[0]);
                case "miguUploads":
                    return StoreApi.uploaded(state, (String) a[0]);
                case "reset":
                    chat.dropAll();
                    cmd.dropAll();
                    state.load(readSeed());
                    return null;
                default:
                    throw new IllegalArgumentException("no such accessor: " + op);
            }
        }
    }
}
