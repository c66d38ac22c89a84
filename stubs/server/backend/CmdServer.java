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
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The command socket ("ZFWL"), through which the app has the server pass commands to a watch. Header,
 * 84 bytes: "ZFWL", int32 LE length (= frame size - 8), int32 LE cmd, "2.00", int32 LE uid, 64 zero
 * bytes; then the payload as the uppercase hex of AES(userNote, bytes) (the heartbeat's uid is not
 * encrypted). 1009 login -> 1010 (0 ok, -4018 refused); 1013 heartbeat; 1011 (watch, uid, cmd) -> 1012
 * (status 0 = the watch is offline, 2 = done), the server standing in for the watch; a command for an
 * app user (16: "you were bound to a watch") is passed on to that user's connection as 1016 (int, int,
 * cmd), and the server pushes 1016 itself ({@link #push}: 1024 a bind request waits for you, 16 a watch
 * was bound to you). The app reads one frame per read() of 1024 bytes, so frames to one connection are
 * single short frames, spaced apart.
 */
final class CmdServer {
    private static final Duration GAP = Duration.ofMillis(700);

    /** One app connection: its login once signed in (1009), and when it was last written to. */
    private static final class Conn {
        final Socket socket;
        final OutputStream out;
        State.Session session;
        Instant lastSent = Instant.EPOCH;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        /** Writes one frame, no sooner than GAP after the previous one (the app reads a frame a read). */
        synchronized void send(byte[] frame) throws IOException, InterruptedException {
            Duration since = Duration.between(lastSent, Instant.now());
            if (since.compareTo(GAP) < 0) {
                Thread.sleep(GAP.minus(since).toMillis());
            }
            out.write(frame);
            out.flush();
            lastSent = Instant.now();
        }
    }

    private final State st;
    private final Set<Socket> open = new HashSet<>();
    private final Map<Integer, Conn> signedIn = new HashMap<>(); // account id -> its signed-in connection
    private final Map<Integer, List<Integer>> relayed = new HashMap<>(); // account id -> commands passed on to it

    CmdServer(State st) {
        this.st = st;
    }

    void listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        BackendServer.daemon("cmd-" + port, () -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    BackendServer.daemon("cmd-conn", () -> serve(s));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Closes every connection (the state their logins belonged to is gone). */
    void dropAll() {
        synchronized (open) {
            signedIn.clear();
            relayed.clear();
            for (Socket s : open) {
                try {
                    s.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    private void serve(Socket socket) {
        synchronized (open) {
            open.add(socket);
        }
        Conn conn = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            conn = new Conn(s);
            byte[] head = new byte[84];
            State.Session session = null;
            while (true) {
                in.readFully(head);
                ByteBuffer h = Bytes.le(head);
                int length = h.getInt(4);
                if (!"ZFWL".equals(new String(head, 0, 4, StandardCharsets.US_ASCII)) || length < 76 || length > 4096) {
                    return;
                }
                byte[] payload = new byte[length + 8 - 84];
                in.readFully(payload);
                int cmd = h.getInt(8);
                int uid = h.getInt(16);
                byte[] reply = null;
                synchronized (st) {
                    if (cmd == 1009) {
                        session = login(uid, payload);
                        if (session == null) {
                            return; // no login of this user sealed it: nothing the app could read
                        }
                        reply = frame(1010, uid, new Bytes().i(session.current() ? 0 : -4018), session.note);
                        if (!session.current()) {
                            session = null;
                        } else {
                            conn.session = session;
                            synchronized (open) {
                                signedIn.put(session.account.id, conn);
                            }
                        }
                    } else if (cmd == 1011 && session != null) {
                        reply = command(session, uid, payload);
                    }
                    // 1013 heartbeat: nothing to answer
                }
                if (reply != null) {
                    conn.send(reply);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            synchronized (open) {
                open.remove(socket);
                if (conn != null && conn.session != null) {
                    signedIn.remove(conn.session.account.id, conn);
                }
            }
        }
    }

    /**
     * Pushes 1016 (0, 0, cmd) to the account's signed-in connection, from a thread of its own (frames
     * are spaced apart); false when it has none.
     */
    boolean push(int accountId, int cmd) {
        Conn c;
        synchronized (open) {
            c = signedIn.get(accountId);
        }
        if (c == null || c.session == null || !c.session.current()) {
            return false;
        }
        byte[] frame = frame(1016, accountId, new Bytes().i(0).i(0).i(cmd), c.session.note);
        BackendServer.daemon("cmd-push", () -> {
            try {
                c.send(frame);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        return true;
    }

    /** True while the account's current login is signed in here (1009 answered with 0). */
    boolean isSignedIn(int accountId) {
        synchronized (open) {
            Conn c = signedIn.get(accountId);
            return c != null && c.session.current();
        }
    }

    /** The commands passed on to an app user (1011 naming the user), oldest first. */
    List<Integer> relayed(int accountId) {
        synchronized (open) {
            return new ArrayList<>(relayed.getOrDefault(accountId, new ArrayList<>()));
        }
    }

    /** The login whose key opens the payload (the uid, 4 bytes): the current one, or a replaced one. */
    private State.Session login(int uid, byte[] payload) {
        State.Account a = st.accountsById.get(uid);
        if (a == null) {
            return null;
        }
        for (State.Session s : a.logins()) {
            byte[] clear = Aes.decrypt(s.note, new String(payload, StandardCharsets.US_ASCII));
            if (clear != null && clear.length == 4 && Bytes.le(clear).getInt(0) == uid) {
                return s;
            }
        }
        return null;
    }

    /** 1011: the watch does the command if it is online and bound to the user. */
    private byte[] command(State.Session s, int uid, byte[] payload) {
        byte[] clear = Aes.decrypt(s.note, new String(payload, StandardCharsets.US_ASCII));
        if (clear == null || clear.length < 12) {
            return null;
        }
        ByteBuffer b = Bytes.le(clear);
        int watchUserId = b.getInt(0);
        int cmd = b.getInt(8);
        State.Binding binding = st.binding(s.account, watchUserId);
        if (binding == null && st.accountsById.containsKey(watchUserId)) { // for an app user: pass it on
            synchronized (open) {
                relayed.computeIfAbsent(watchUserId, k -> new ArrayList<>()).add(cmd);
            }
            return frame(1012, uid, new Bytes().i(push(watchUserId, cmd) ? 2 : 0).i(watchUserId).i(cmd), s.note);
        }
        int status = binding != null && binding.watch.online() ? 2 : 0;
        if (status == 2) {
            binding.watch.commands.add(cmd);
        }
        return frame(1012, uid, new Bytes().i(status).i(watchUserId).i(cmd), s.note);
    }

    /** A frame whose payload is the given bytes sealed with the login's key. */
    private static byte[] frame(int cmd, int uid, Bytes clear, String note) {
        byte[] hex = Aes.encrypt(note, clear.done()).getBytes(StandardCharsets.US_ASCII);
        return new Bytes().raw("ZFWL".getBytes(StandardCharsets.US_ASCII)).i(84 + hex.length - 8).i(cmd)
                .raw("2.00".getBytes(StandardCharsets.US_ASCII)).i(uid).raw(new byte[64]).raw(hex).done();
    }
}
