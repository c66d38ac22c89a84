package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The HTTP side: a small HTTP/1.1 listener per port (header names go out exactly as written, the app
 * compares "key-token" case-sensitively) and a table of endpoints, port + path -> mode + handler. The
 * mode does the app's body crypto around the handler, so an endpoint only sees and returns JSON:
 * <ul>
 * <li>KEY_TOKEN (login, register): the key-token header is the hex of the app's seed; the body is
 * AES(seed). The answer carries key-token = HEX(AES(seed, userNote)) and the body AES(userNote), where
 * userNote is the new session's key (a random one when the handler made no session).</li>
 * <li>KEY (verify code, password, version): as above, but the answer is sealed with a fresh key K sent
 * as key-token = HEX(AES(seed, K)).</li>
 * <li>SESSION: header app_userid names the account; the body is AES(userNote) of one of its logins; the
 * answer is AES(userNote). A replaced login gets result -201 under its own key; an unknown one a plain
 * -201.</li>
 * <li>RAW_SESSION (set_head): as SESSION, but the body is AES(userNote) of raw bytes (a JPEG), handed
 * to the endpoint as {@link Call#raw}; the login is the one the token header names.</li>
 * <li>PLAIN: plain JSON both ways (payment order). GET: no body, the handler answers a {@link Reply}.</li>
 * </ul>
 */
final class HttpFront {
    enum Mode { KEY_TOKEN, KEY, SESSION, RAW_SESSION, PLAIN, GET }

    interface Handler {
        /** A JsonObject (sealed per the mode), or a Reply sent as it is. */
        Object handle(Call call) throws Exception;
    }

    /** One request as an endpoint sees it. */
    static final class Call {
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers; // names in lower case
        JsonObject req = new JsonObject(); // the decrypted request JSON
        byte[] raw; // RAW_SESSION mode: the decrypted body
        State.Session session; // SESSION mode: the login the request came from
        State.Session newSession; // KEY_TOKEN mode: set by the handler when it logs someone in

        Call(String path, Map<String, String> query, Map<String, String> headers) {
            this.path = path;
            this.query = query;
            this.headers = headers;
        }

        String str(String name) {
            JsonElement e = req.get(name);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        int num(String name, int def) {
            try {
                JsonElement e = req.get(name);
                return e == null || e.isJsonNull() ? def : e.getAsInt();
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        int rate; // bytes per second the body goes out at (0: at once), as a phone network would carry it

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String type, String text) {
            return new Reply(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final class Route {
        final Mode mode;
        final Handler handler;

        Route(Mode mode, Handler handler) {
            this.mode = mode;
            this.handler = handler;
        }
    }

    private final State state;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private int busy; // requests being answered
    private long lastAnswered; // System.nanoTime() of the last answer


    HttpFront(State state) {
        this.state = state;
    }

    /** True when no request is being answered and none was for the given time. */
    synchronized boolean quietFor(long millis) {
        return busy == 0 && System.nanoTime() - lastAnswered > millis * 1_000_000L;
    }

    void add(int port, String path, Mode mode, Handler handler) {
        routes.put(port + path, new Route(mode, handler));
    }

    /** GET endpoints for every path under a prefix (files). */
    void addPrefix(int port, String prefix, Handler handler) {
        routes.put(port + prefix + "*", new Route(Mode.GET, handler));
    }

    static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("result", 1);
        return o;
    }

    static JsonObject fail(int result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("err_msg", msg);
        return o;
    }

    void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        BackendServer.daemon("http-" + port, () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    BackendServer.daemon("http-" + port + "-conn", () -> serve(port, s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(int port, Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return;
            }
            String[] parts = line.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            Map<String, String> headers = new LinkedHashMap<>();
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0").trim());
            byte[] body = in.readNBytes(length);
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = new LinkedHashMap<>();
            if (q >= 0) {
                for (String kv : target.substring(q + 1).split("&")) {
                    int eq = kv.indexOf('=');
                    query.put(eq < 0 ? kv : kv.substring(0, eq), eq < 0 ? "" : kv.substring(eq + 1));
                }
            }
            Reply reply;
            synchronized (this) {
                busy++;
            }
            try {
                try {
                    reply = dispatch(port, new Call(path, query, headers), body);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply = Reply.text(500, "text/plain; charset=UTF-8", "server error: " + e);
                }
                write(s.getOutputStream(), reply);
            } finally {
                synchronized (this) {
                    busy--;
                    lastAnswered = System.nanoTime();
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent no HTTP: nothing to answer
        }
    }

    private Reply dispatch(int port, Call call, byte[] body) throws Exception {
        Route route = routes.get(port + call.path);
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String key = e.getKey();
            if (route == null && key.endsWith("*") && (port + call.path).startsWith(key.substring(0, key.length() - 1))) {
                route = e.getValue();
            }
        }
        if (route == null) {
            return Reply.text(404, "text/plain; charset=UTF-8", "no such endpoint: " + call.path);
        }
        String text = new String(body, StandardCharsets.UTF_8).trim();
        synchronized (state) {
            switch (route.mode) {
                case GET:
                    return asReply(route.handler.handle(call), "application/json; charset=UTF-8");
                case PLAIN:
                    call.req = parse(text);
                    if (call.req == null) {
                        return json(fail(-1, "请求格式错误"));
                    }
                    return asReply(route.handler.handle(call), "application/json; charset=UTF-8");
                case KEY:
                case KEY_TOKEN: {
                    String seed = seedOf(call.headers.get("key-token"));
                    byte[] clear = seed == null ? null : Aes.decrypt(seed, text);
                    call.req = clear == null ? null : parse(new String(clear, StandardCharsets.UTF_8));
                    if (call.req == null) {
                        // no usable seed: a plain answer is all that can be given
                        return json(fail(-1, "密钥错误"));
                    }
                    Object answer = route.handler.handle(call);
                    if (answer instanceof Reply) {
                        return (Reply) answer;
                    }
                    String key = route.mode == Mode.KEY_TOKEN && call.newSession != null ? call.newSession.note
                            : Aes.randomKey(16);
                    Reply r = Reply.text(200, "text/plain; charset=UTF-8", Aes.encrypt(key, answer.toString()));
                    r.headers.put("key-token", Aes.encrypt(seed, key));
                    return r;
                }
                case RAW_SESSION: {
                    State.Session s = state.sessions.get(call.headers.getOrDefault("token", ""));
                    String userId = call.headers.getOrDefault("app_userid", "").trim();
                    call.raw = s == null || !userId.equals(Integer.toString(s.account.id)) ? null
                            : Aes.decrypt(s.note, text);
                    if (call.raw == null) {
                        return json(fail(-201, "账号无效，请重新登录"));
                    }
                    Object answer = s.current() ? null : fail(-201, "账号已在别处登录，请重新登录");
                    if (answer == null) {
                        call.session = s;
                        answer = route.handler.handle(call);
                    }
                    return answer instanceof Reply ? (Reply) answer
                            : Reply.text(200, "text/plain; charset=UTF-8", Aes.encrypt(s.note, answer.toString()));
                }
                default: { // SESSION
                    State.Account a = null;
                    try {
                        a = state.accountsById.get(Integer.parseInt(call.headers.getOrDefault("app_userid", "").trim()));
                    } catch (NumberFormatException e) {
                        // no account named
                    }
                    State.Session s = null;
                    if (a != null) {
                        for (State.Session candidate : a.logins()) {
                            byte[] clear = Aes.decrypt(candidate.note, text);
                            JsonObject req = clear == null ? null : parse(new String(clear, StandardCharsets.UTF_8));
                            if (req != null) {
                                s = candidate;
                                call.req = req;
                                break;
                            }
                        }
                    }
                    if (s == null) {
                        return json(fail(-201, "账号无效，请重新登录"));
                    }
                    Object answer = s.current() ? null : fail(-201, "账号已在别处登录，请重新登录");
                    if (answer == null) {
                        call.session = s;
                        answer = route.handler.handle(call);
                    }
                    if (answer instanceof Reply) {
                        return (Reply) answer;
                    }
                    return Reply.text(200, "text/plain; charset=UTF-8", Aes.encrypt(s.note, answer.toString()));
                }
            }
        }
    }

    /** The key-token request header: the plain uppercase hex of the app's seed string. */
    private static String seedOf(String keyToken) {
        try {
            String seed = new String(Aes.unhex(keyToken.trim()), StandardCharsets.UTF_8);
            return seed.getBytes(StandardCharsets.UTF_8).length >= 16 ? seed : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Reply json(JsonObject o) {
        return Reply.text(200, "application/json; charset=UTF-8", o.toString());
    }

    private static Reply asReply(Object answer, String type) {
        return answer instanceof Reply ? (Reply) answer : Reply.text(200, type, answer.toString());
    }

    private static void write(OutputStream out, Reply r) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(r.status).append(r.status == 200 ? " OK" : r.status == 206 ? " Partial Content"
                : r.status == 404 ? " Not Found" : " Error")
                .append("\r\nContent-Type: ").append(r.type)
                .append("\r\nContent-Length: ").append(r.body.length)
                .append("\r\nConnection: close\r\n");
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        head.append("\r\n");
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (r.rate <= 0) {
            all.write(r.body);
        }
        out.write(all.toByteArray());
        out.flush();
        int step = Math.max(1, r.rate / 8); // paced: an eighth of a second's worth at a time
        for (int i = 0; r.rate > 0 && i < r.body.length; i += step) {
            out.write(r.body, i, Math.min(step, r.body.length - i));
            out.flush();
            try {
                Thread.sleep(125);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.UTF_8);
    }
}
