package backend;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The chat socket ("ZPTT"). Frame, both ways: "ZPTT", int32 LE length (= frame size - 8), int32 LE code,
 * "1.00", body. Each frame goes out in one write. Codes answered here: 2001 sign-in -> 2002 (address,
 * result, undelivered messages), 2042 sign-in at the address -> 2054 (result, server time; a sign-in of
 * another login of the same account is kicked with 2053), 2013 friend list -> 2014, 2000/2007 keep-alive.
 * Other areas add codes with {@link #on}.
 */
final class ChatServer {
    interface Handler {
        /** body: the frame's body, little-endian. Runs with the lock on State held. */
        void handle(Conn c, ByteBuffer body) throws IOException;
    }

    /** One client connection. session is set once it has signed in at this address (2042). */
    static final class Conn {
        final Socket socket;
        private final OutputStream out;
        State.Session session;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        synchronized void send(int code, byte[] body) {
            byte[] frame = new Bytes().raw("ZPTT".getBytes(StandardCharsets.US_ASCII)).i(body.length + 8).i(code)
                    .raw("1.00".getBytes(StandardCharsets.US_ASCII)).raw(body).done();
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private final State st;
    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final Map<Integer, Conn> online = new HashMap<>(); // account id -> its signed-in connection
    /** Accounts whose phone cannot reach the chat server now (its network is down): their sign-ins get no answer. */
    final Set<Integer> unreachable = new HashSet<>();
    /** Told of each sign-in at the address (2042), after the kept messages went out. */
    final List<Consumer<State.Account>> signedIn = new ArrayList<>();

    ChatServer(State st) {
        this.st = st;
        on(2000, (c, b) -> { }); // heartbeat: the connection stays open, nothing is answered
        on(2007, (c, b) -> { }); // contact ping
        on(2001, this::signIn);
        on(2042, this::changeServer);
        on(2013, this::friendList);
    }

    void on(int code, Handler h) {
        handlers.put(code, h);
    }

    /** The handler registered for a code (null if none), so another area can wrap it. */
    Handler handler(int code) {
        return handlers.get(code);
    }

    boolean isOnline(int accountId) {
        return online.containsKey(accountId);
    }

    /** Sends a frame to the account's signed-in connection; false when it has none. */
    boolean push(int accountId, int code, byte[] body) {
        Conn c = online.get(accountId);
        if (c == null) {
            return false;
        }
        c.send(code, body);
        return true;
    }

    /** Hands a chat message to the account now (2005), or keeps it for its next sign-in (2002). */
    void deliver(State.Account to, State.ChatMsg m) {
        if (!push(to.id, 2005, new Bytes().i(m.fromId).i(0).i(m.groupId).i(m.type).lenBytes(m.data)
                .fixed(m.time, 14).done())) {
            to.offline.add(m);
        }
    }

    /** Another login of the account signed in elsewhere: the connection here is told so (2053; the app closes it). */
    void kick(int accountId) {
        Conn old = online.remove(accountId);
        if (old != null) {
            old.send(2053, new byte[0]);
        }
    }

    /** The account's connection breaks (a network fault): closed without a word. */
    void drop(int accountId) {
        Conn c = online.remove(accountId);
        if (c != null) {
            c.close();
        }
    }

    /** Closes every connection (the state they belonged to is gone). */
    void dropAll() {
        for (Conn c : online.values()) {
            c.close();
        }
        online.clear();
    }

    void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        BackendServer.daemon("chat-" + port, () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    s.setTcpNoDelay(true);
                    BackendServer.daemon("chat-conn", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    private void serve(Socket s) {
        Conn c = null;
        try {
            c = new Conn(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[16];
            while (true) {
                in.readFully(head);
                ByteBuffer h = Bytes.le(head);
                int length = h.getInt(4);
                if (!"ZPTT".equals(new String(head, 0, 4, StandardCharsets.US_ASCII)) || length < 8
                        || length > (8 << 20)) {
                    break;
                }
                byte[] body = new byte[length - 8];
                in.readFully(body);
                Handler handler = handlers.get(h.getInt(8));
                if (handler != null) {
                    synchronized (st) {
                        handler.handle(c, Bytes.le(body));
                    }
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        } finally {
            synchronized (st) {
                if (c != null && c.session != null) {
                    online.remove(c.session.account.id, c);
                }
            }
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** The login named by a sign-in body (uid, token in 32 bytes), if it is the account's current one. */
    private State.Session signInSession(ByteBuffer body) {
        if (body.capacity() < 36) {
            return null;
        }
        byte[] token = new byte[32];
        body.position(4);
        body.get(token);
        State.Session s = st.sessions.get(Bytes.fixedAt(token, 0, 32));
        return s != null && s.current() && s.account.id == body.getInt(0) ? s : null;
    }

    /** 2001 -> 2002: the address to sign in at (this listener), and the messages kept for the account. */
    private void signIn(Conn c, ByteBuffer body) {
        State.Session s = signInSession(body);
        if (s != null && unreachable.contains(s.account.id)) {
            c.close();
            return;
        }
        if (s == null) {
            c.send(2002, new Bytes().str("").i(0).i(-201).raw("账号无效，请重新登录".getBytes(StandardCharsets.UTF_8)).done());
            return;
        }
        Bytes out = new Bytes().str(BackendServer.talkHost()).i(BackendServer.TALK_PORT).i(0).i(s.account.offline.size());
        for (State.ChatMsg m : s.account.offline) {
            out.i(m.fromId).i(m.groupId).i(m.type).lenBytes(m.data).fixed(m.time, 14);
        }
        s.account.offline.clear();
        c.send(2002, out.done());
    }

    /** 2042 -> 2054: the session is ready; the account's previous connection is closed (2053 if another login). */
    private void changeServer(Conn c, ByteBuffer body) {
        State.Session s = signInSession(body);
        if (s == null) {
            c.send(2054, new Bytes().i(-201).done());
            return;
        }
        c.session = s;
        Conn old = online.put(s.account.id, c);
        if (old != null && old != c) {
            if (!old.session.token.equals(s.token)) {
                old.send(2053, new byte[0]); // the app closes that connection itself
            } else {
                old.close();
            }
        }
        c.send(2054, new Bytes().i(0).fixed(State.now(State.CHAT_TIME), 14).done());
        while (!s.account.offline.isEmpty()) {
            deliver(s.account, s.account.offline.remove(0));
        }
        for (Consumer<State.Account> hook : signedIn) {
            hook.accept(s.account);
        }
    }

    /** 2013 (uid, version) -> 2014: result 0 when the client's version is current, else 1 and the whole list. */
    private void friendList(Conn c, ByteBuffer body) {
        if (c.session == null || body.capacity() < 8 || body.getInt(0) != c.session.account.id) {
            return;
        }
        State.Account a = c.session.account;
        if (body.getInt(4) == a.friendVersion) {
            c.send(2014, new Bytes().i(0).done());
            return;
        }
        Bytes out = new Bytes().i(1).i(a.friendVersion).i(a.bindings.size() + a.friends.size());
        for (State.Binding b : a.bindings) {
            out.i(b.watch.id).i(1).fixed(b.watch.mobile(), 16).fixed(b.watch.name(), 32)
                    .fixed(b.markName == null ? "" : b.markName, 32).str(b.watch.headUrl());
        }
        for (Map.Entry<Integer, String> f : a.friends.entrySet()) {
            State.Account friend = st.accountsById.get(f.getKey());
            out.i(friend.id).i(0).fixed(friend.mobile, 16).fixed(friend.nickname, 32).fixed(f.getValue(), 32)
                    .str(friend.headUrl);
        }
        int groups = 0;
        Bytes list = new Bytes();
        for (State.Group g : st.groups) {
            if (g.members.contains(a.id)) {
                groups++;
                list.i(g.id).fixed(g.name, 32);
            }
        }
        c.send(2014, out.i(groups).raw(list.done()).done());
    }
}
