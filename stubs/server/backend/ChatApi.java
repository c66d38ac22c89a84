package backend;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chat socket's codes for the app user's own contacts: messages (2003 -> 2004, 2005 to the
 * receivers), search (2049 -> 2050), friend requests (2040 -> 2041, 2048 to the asked account;
 * 2018 -> 2051, 2033 to the asker), deleting a friend (2043 -> 2044), mark names (2046 -> 2047),
 * groups (2021/2022, 2023/2024, 2025/2026, 2027/2028, 2029/2030, 2038/2039, notices 2045) and the
 * list-changed notice 2052; and the HTTP poll talk_ask_recv. Requests and bodies as the app's MessageEncoder writes them; answers as
 * its PacketDecoder reads them (0 = done, 4000.. the error codes SocketMessageReceiver names).
 */
final class ChatApi {
    /** A friend request not answered yet: asker -> owner (the account asked). */
    static final class Request {
        final int msgId;
        final int askerId;
        final int ownerId;
        final String message;
        boolean delivered;

        Request(int msgId, int askerId, int ownerId, String message) {
            this.msgId = msgId;
            this.askerId = askerId;
            this.ownerId = ownerId;
            this.message = message;
        }
    }

    /** The chat state beside State's groups and friends: open requests, what reached each watch. */
    static final class Talk {
        final List<Request> requests = new ArrayList<>();
        final Map<Integer, List<State.ChatMsg>> watchInbox = new LinkedHashMap<>();
        int nextMsgId = 1;
        int nextGroupId = 30001;

        void clear() {
            requests.clear();
            watchInbox.clear();
            nextMsgId = 1;
            nextGroupId = 30001;
        }
    }

    private final State st;
    private final ChatServer chat;

    private ChatApi(State st, ChatServer chat) {
        this.st = st;
        this.chat = chat;
    }

    static ChatApi register(HttpFront http, ChatServer chat, State st) {
        ChatApi api = new ChatApi(st, chat);
        // polled by the app while the screen is off: how many messages wait for the app user
        // (appselfret), for the watches bound to it (appsonret) and for the watch named (userret)
        http.add(BackendServer.OFFLINE_PORT, "/time/sptalk/talk_ask_recv", HttpFront.Mode.PLAIN, call -> {
            JsonObject out = new JsonObject();
            State.Account a = st.accountsById.get(call.num("appuser", 0));
            int watches = 0;
            if (a != null) {
                for (State.Binding b : a.bindings) {
                    watches += st.talk.watchInbox.getOrDefault(b.watch.id, new ArrayList<>()).size();
                }
            }
            out.addProperty("appselfret", Integer.toString(a == null ? 0 : a.offline.size()));
            out.addProperty("appsonret", Integer.toString(watches));
            out.addProperty("userret", Integer.toString(
                    st.talk.watchInbox.getOrDefault(call.num("userid", 0), new ArrayList<>()).size()));
            return out;
        });
        chat.on(2003, api::send);
        chat.on(2049, api::search);
        chat.on(2040, api::addFriend);
        chat.on(2018, api::confirm);
        chat.on(2043, api::deleteFriend);
        chat.on(2046, api::markName);
        chat.on(2021, api::createGroup);
        chat.on(2023, api::addMember);
        chat.on(2025, api::removeMember);
        chat.on(2027, api::renameGroup);
        chat.on(2029, api::quitGroup);
        chat.on(2038, api::groupMembers);
        chat.signedIn.add(api::pushRequests);
        return api;
    }

    /** The signed-in account that sent the body, when the body's first id (at offset) is its own. */
    static State.Account me(ChatServer.Conn c, ByteBuffer body, int offset) {
        if (c.session == null || body.capacity() < offset + 4 || body.getInt(offset) != c.session.account.id) {
            return null;
        }
        return c.session.account;
    }

    static String fixed(ByteBuffer body, int offset, int size) {
        byte[] b = new byte[size];
        body.position(offset);
        body.get(b);
        return Bytes.fixedAt(b, 0, size);
    }

    State.Group group(int id) {
        for (State.Group g : st.groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    private static String nickname(State st, int id) {
        State.Account a = st.accountsById.get(id);
        if (a != null) {
            return a.nickname;
        }
        State.Watch w = st.watches.get(id);
        return w == null ? Integer.toString(id) : w.name();
    }

    private static String headUrl(State st, int id) {
        State.Account a = st.accountsById.get(id);
        if (a != null) {
            return a.headUrl;
        }
        State.Watch w = st.watches.get(id);
        return w == null ? "" : w.headUrl();
    }

    /** A message reaches an account (now or at its next sign-in) or, for a watch, the device. */
    void deliverTo(int id, State.ChatMsg m) {
        State.Account a = st.accountsById.get(id);
        if (a != null) {
            chat.deliver(a, m);
        } else if (st.watches.containsKey(id)) {
            st.talk.watchInbox.computeIfAbsent(id, k -> new ArrayList<>()).add(m);
        }
    }

    // ---- messages ----

    /** 2003: fromUid, msgId, toId, isGroup, msgType, dataLen, data, sendDate[14] -> 2004 result, msgId. */
    private void send(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 24) {
            return;
        }
        int msgId = b.getInt(4);
        int to = b.getInt(8);
        boolean isGroup = b.getInt(12) == 1;
        int type = b.getInt(16);
        int len = b.getInt(20);
        if (len < 0 || len > b.capacity() - 24) {
            return;
        }
        byte[] data = new byte[len];
        b.position(24);
        b.get(data);
        c.send(2004, new Bytes().i(sendMessage(me.id, to, isGroup, type, data)).i(msgId).done());
    }

    /** Passes a message on; the result code the sender gets. */
    int sendMessage(int fromId, int to, boolean isGroup, int type, byte[] data) {
        String time = State.now(State.CHAT_TIME);
        if (isGroup) {
            State.Group g = group(to);
            if (g == null) {
                return 4001;
            }
            if (!g.members.contains(fromId)) {
                return 4006;
            }
            State.ChatMsg m = new State.ChatMsg(fromId, g.id, type, data, time);
            for (int member : g.members) {
                if (member != fromId) {
                    deliverTo(member, m);
                }
            }
            return 0;
        }
        State.Account from = st.accountsById.get(fromId);
        State.Account toAccount = st.accountsById.get(to);
        if (toAccount == null && !st.watches.containsKey(to)) {
            return 4000;
        }
        boolean related = toAccount != null ? from.friends.containsKey(to) : st.binding(from, to) != null;
        if (!related) {
            return 4007;
        }
        deliverTo(to, new State.ChatMsg(fromId, 0, type, data, time));
        return 0;
    }

    // ---- search, friend requests, friends ----

    /** 2049: userid, friendid, phone[16] -> 2050 result (4000 none); userid, nick[32], url, friend_type. */
    private void search(ChatServer.Conn c, ByteBuffer b) {
        if (me(c, b, 0) == null || b.capacity() < 24) {
            return;
        }
        int id = b.getInt(4);
        String phone = fixed(b, 8, 16);
        Integer found = null;
        int type = 0;
        if (id > 0) {
            if (st.accountsById.containsKey(id)) {
                found = id;
            } else if (st.watches.containsKey(id)) {
                found = id;
                type = 1;
            }
        } else if (!phone.isEmpty()) {
            State.Account a = st.accounts.get(phone);
            if (a != null) {
                found = a.id;
            } else {
                for (State.Watch w : st.watches.values()) {
                    if (phone.equals(w.mobile())) {
                        found = w.id;
                        type = 1;
                    }
                }
            }
        }
        if (found == null) {
            c.send(2050, new Bytes().i(4000).done());
            return;
        }
        c.send(2050, new Bytes().i(0).i(found).fixed(nickname(st, found), 32).str(headUrl(st, found)).i(type).done());
    }

    /** 2040: appUid, friendId, mark[32], verify[64], pinyins -> 2041 result; the asked account gets 2048. */
    private void addFriend(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 104) {
            return;
        }
        c.send(2041, new Bytes().i(requestFriend(me, b.getInt(4), fixed(b, 40, 64))).done());
    }

    /** Files a friend request (and tells the asked account now, if it is signed in); the result code. */
    int requestFriend(State.Account me, int friendId, String message) {
        if (friendId == me.id) {
            return 4015;
        }
        State.Account owner = st.accountsById.get(friendId);
        if (owner == null) {
            return st.watches.containsKey(friendId) ? 4003 : 4000; // a watch is had by binding it
        }
        if (me.friends.containsKey(friendId)) {
            return 4016;
        }
        for (Iterator<Request> it = st.talk.requests.iterator(); it.hasNext();) {
            Request r = it.next();
            if (r.askerId == me.id && r.ownerId == friendId) {
                it.remove(); // asked again: the newer request replaces it
            }
        }
        Request r = new Request(st.talk.nextMsgId++, me.id, friendId, message);
        st.talk.requests.add(r);
        pushRequests(owner);
        return 0;
    }

    /** 2048: count, then {msgId, type, userId (asked), friendId (asker), msg[64], nick[32], url}. */
    void pushRequests(State.Account owner) {
        if (!chat.isOnline(owner.id)) {
            return;
        }
        List<Request> list = new ArrayList<>();
        for (Request r : st.talk.requests) {
            if (r.ownerId == owner.id && !r.delivered) {
                list.add(r);
            }
        }
        if (list.isEmpty()) {
            return;
        }
        Bytes out = new Bytes().i(list.size());
        for (Request r : list) {
            out.i(r.msgId).i(0).i(r.ownerId).i(r.askerId).fixed(r.message, 64).fixed(nickname(st, r.askerId), 32)
                    .str(headUrl(st, r.askerId));
            r.delivered = true;
        }
        chat.push(owner.id, 2048, out.done());
    }

    /** 2018: userid, msgid, result (1 accept, 0 refuse) -> 2051 result, msgId; the asker gets 2033. */
    private void confirm(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        int msgId = b.getInt(4);
        c.send(2051, new Bytes().i(answerRequest(me, msgId, b.getInt(8) == 1)).i(msgId).done());
    }

    /** Answers a request made to the account; 4005 when it is no longer open. */
    int answerRequest(State.Account me, int msgId, boolean accept) {
        Request found = null;
        for (Request r : st.talk.requests) {
            if (r.msgId == msgId && r.ownerId == me.id) {
                found = r;
            }
        }
        if (found == null) {
            return 4005;
        }
        st.talk.requests.remove(found);
        State.Account asker = st.accountsById.get(found.askerId);
        if (accept && asker != null) {
            befriend(me, asker);
            chat.push(asker.id, 2033, new Bytes().i(asker.id).i(me.id)
                    .fixed(me.nickname + "已通过您的好友验证", 64).i(1).done());
        }
        return 0;
    }

    void befriend(State.Account a, State.Account b) {
        a.friends.put(b.id, "");
        b.friends.put(a.id, "");
        a.friendVersion++;
        b.friendVersion++;
    }

    /** 2043: appUid, friendUid -> 2044 result; the other side is told its list changed (2052). */
    private void deleteFriend(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 8) {
            return;
        }
        int friendId = b.getInt(4);
        State.Account friend = st.accountsById.get(friendId);
        if (friend == null || me.friends.remove(friendId) == null) {
            c.send(2044, new Bytes().i(4007).done());
            return;
        }
        friend.friends.remove(me.id);
        me.friendVersion++;
        friend.friendVersion++;
        c.send(2044, new Bytes().i(0).done());
        chat.push(friend.id, 2052, new Bytes().i(friend.id).done());
    }

    /** 2046: friendId, mark[32], appUid -> 2047 result. */
    private void markName(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 36);
        if (me == null) {
            return;
        }
        int friendId = b.getInt(0);
        State.Binding watch = st.binding(me, friendId);
        if (!me.friends.containsKey(friendId) && watch == null) {
            c.send(2047, new Bytes().i(4007).done());
            return;
        }
        String mark = fixed(b, 4, 32);
        if (watch != null) {
            watch.markName = mark.isEmpty() ? null : mark; // what this user calls the watch
        } else {
            me.friends.put(friendId, mark);
        }
        me.friendVersion++;
        c.send(2047, new Bytes().i(0).done());
    }

    // ---- groups ----

    /** 2045 to every member but the one who acted: userid, groupName[32], groupId, msg[64], type. */
    private void notifyGroup(State.Group g, int actorId, int userId, String msg, int type, List<Integer> also) {
        byte[] body = new Bytes().i(userId).fixed(g.name, 32).i(g.id).fixed(msg, 64).i(type).done();
        List<Integer> to = new ArrayList<>(g.members);
        to.addAll(also);
        for (int id : to) {
            if (id != actorId) {
                chat.push(id, 2045, body);
            }
        }
    }

    private void touch(int id) {
        State.Account a = st.accountsById.get(id);
        if (a != null) {
            a.friendVersion++;
        }
    }

    /** 2021: appUid, name[32] -> 2022 result, groupId, version; the creator is master and member. */
    private void createGroup(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 36) {
            return;
        }
        State.Group g = newGroup(me, fixed(b, 4, 32));
        c.send(2022, new Bytes().i(0).i(g.id).i(g.version).done());
    }

    State.Group newGroup(State.Account me, String name) {
        State.Group g = new State.Group(st.talk.nextGroupId++, name, me.id);
        g.members.add(me.id);
        st.groups.add(g);
        touch(me.id);
        return g;
    }

    /** The master puts a friend (or a watch bound to it) into the group; the result code. */
    int putMember(State.Account me, State.Group g, int friendId) {
        if (g == null) {
            return 4001;
        } else if (g.masterId != me.id) {
            return 4014;
        } else if (g.members.contains(friendId)) {
            return 4009;
        } else if (!me.friends.containsKey(friendId) && st.binding(me, friendId) == null) {
            return 4007;
        }
        g.members.add(friendId);
        g.version++;
        touch(friendId);
        notifyGroup(g, me.id, friendId, me.nickname + "邀请" + nickname(st, friendId) + "加入了群聊", 0,
                new ArrayList<Integer>());
        return 0;
    }

    /** 2023: appUid, friendUid, groupId -> 2024 result, friend_id; members get 2045 type 0. */
    private void addMember(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        int friendId = b.getInt(4);
        c.send(2024, new Bytes().i(putMember(me, group(b.getInt(8)), friendId)).i(friendId).done());
    }

    /** 2025: appUid, friendUid, groupId -> 2026 result; the members and the removed get 2045 type 1. */
    private void removeMember(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        int friendId = b.getInt(4);
        State.Group g = group(b.getInt(8));
        int result;
        if (g == null) {
            result = 4001;
        } else if (g.masterId != me.id) {
            result = 4008;
        } else if (!g.members.contains(friendId) || friendId == me.id) {
            result = 4006;
        } else {
            leave(g, friendId, me.id, nickname(st, friendId) + "被移出了群聊");
            result = 0;
        }
        c.send(2026, new Bytes().i(result).done());
    }

    private void leave(State.Group g, int leaverId, int actorId, String msg) {
        g.members.remove((Integer) leaverId);
        g.version++;
        touch(leaverId);
        List<Integer> also = new ArrayList<>();
        also.add(leaverId);
        notifyGroup(g, actorId, leaverId, msg, 1, also);
        if (g.members.isEmpty()) {
            st.groups.remove(g);
        }
    }

    /** 2027: appUid, name[32], groupId -> 2028 result; the members get 2045 type 2. */
    private void renameGroup(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 40) {
            return;
        }
        String name = fixed(b, 4, 32);
        State.Group g = group(b.getInt(36));
        int result;
        if (g == null) {
            result = 4001;
        } else if (!g.members.contains(me.id)) {
            result = 4006;
        } else if (g.masterId != me.id) {
            result = 4008;
        } else if (g.name.equals(name)) {
            result = 4011;
        } else {
            g.name = name;
            for (int id : g.members) {
                touch(id);
            }
            notifyGroup(g, me.id, me.id, me.nickname + "把群名改为" + name, 2, new ArrayList<Integer>());
            result = 0;
        }
        c.send(2028, new Bytes().i(result).done());
    }

    /** 2029: appUid, groupId, quitUid -> 2030 result; the others get 2045 type 1. */
    private void quitGroup(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        State.Group g = group(b.getInt(4));
        int result;
        if (g == null) {
            result = 4001;
        } else if (b.getInt(8) != me.id || !g.members.contains(me.id)) {
            result = 4006;
        } else {
            leave(g, me.id, me.id, me.nickname + "退出了群聊");
            result = 0;
        }
        c.send(2030, new Bytes().i(result).done());
    }

    /** 2038: appUid, groupId, version -> 2039 result (1 new list, 0 current); groupId, master, version, members. */
    private void groupMembers(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        State.Group g = group(b.getInt(4));
        if (g == null) {
            c.send(2039, new Bytes().i(4001).done());
            return;
        }
        if (!g.members.contains(me.id)) {
            c.send(2039, new Bytes().i(4006).done());
            return;
        }
        if (b.getInt(8) == g.version) {
            c.send(2039, new Bytes().i(0).done());
            return;
        }
        Bytes out = new Bytes().i(1).i(g.id).i(g.masterId).i(g.version).i(g.members.size());
        for (int id : g.members) {
            out.i(id).fixed(nickname(st, id), 32).str(headUrl(st, id));
        }
        c.send(2039, out.done());
    }

    /** The text messages that reached the account or the watch and wait there (oldest first): "fromId:text". */
    static List<String> waiting(State st, int id) {
        List<String> out = new ArrayList<>();
        State.Account a = st.accountsById.get(id);
        List<State.ChatMsg> list = a != null ? a.offline : st.talk.watchInbox.getOrDefault(id, new ArrayList<>());
        for (State.ChatMsg m : list) {
            out.add(m.fromId + ":" + (m.groupId > 0 ? m.groupId + ":" : "") + (m.type == 0
                    ? new String(m.data, StandardCharsets.UTF_8) : "[" + m.type + "]" + m.data.length));
        }
        return out;
    }
}
