package backend;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.ChatApi.fixed;
import static backend.ChatApi.me;

/**
 * The chat socket's codes for a watch's contacts, asked by its guardians: the list (2009 -> 2010:
 * the guardians, the app users it befriended, the numbers added for it, its groups), befriending an
 * app user (2015 -> 2016; the user asked gets 2017 and answers with 2018 -> 2051, the guardians then
 * get 2033), adding numbers (2031 -> 2032), deleting (2019 -> 2020) and naming (2034 -> 2035) a
 * contact. Bodies as the app's MessageEncoder writes them; answers as its PacketDecoder reads them
 * (0 = done, 1 = a list follows, 4000.. the error codes SocketMessageReceiver names).
 */
final class WatchContacts {
    private final State st;
    private final ChatServer chat;

    private WatchContacts(State st, ChatServer chat) {
        this.st = st;
        this.chat = chat;
    }

    /** Registers after ChatApi: its 2018 handler still answers the requests that are not the watch's. */
    static void register(ChatServer chat, State st) {
        WatchContacts w = new WatchContacts(st, chat);
        chat.on(2009, w::friendList);
        chat.on(2015, w::askFriend);
        chat.on(2019, w::deleteFriend);
        chat.on(2031, w::addNumbers);
        chat.on(2034, w::markName);
        ChatServer.Handler others = chat.handler(2018);
        chat.on(2018, (c, b) -> {
            if (!w.answer(c, b) && others != null) {
                others.handle(c, b);
            }
        });
        chat.signedIn.add(w::pushAsks);
    }

    /** The watch, if the account guards it. */
    private State.Watch guarded(State.Account me, int watchId) {
        State.Binding b = st.binding(me, watchId);
        return b == null ? null : b.watch;
    }

    private Map<Integer, String> appFriends(int watchId) {
        return st.care.appFriends.computeIfAbsent(watchId, k -> new LinkedHashMap<>());
    }

    private List<WatchCare.PhoneContact> numbers(int watchId) {
        return st.care.phoneContacts.computeIfAbsent(watchId, k -> new ArrayList<>());
    }

    /** 2009: appUid, watchUid, version -> 2010: result (0 current, 1 the list, 4003 not a guardian), watch... */
    private void friendList(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        int watchId = b.getInt(4);
        State.Watch w = guarded(me, watchId);
        if (w == null) {
            c.send(2010, new Bytes().i(4003).i(watchId).done());
            return;
        }
        int version = st.care.version(watchId);
        if (b.getInt(8) == version) {
            c.send(2010, new Bytes().i(0).i(watchId).done());
            return;
        }
        Bytes friends = new Bytes();
        int n = 0;
        Map<Integer, String> given = st.care.marks.getOrDefault(watchId, new LinkedHashMap<>());
        for (State.Binding g : st.bindingsOf(w)) {
            String mark = given.containsKey(g.account.id) ? given.get(g.account.id) : g.relation;
            friend(friends, g.account, mark);
            n++;
        }
        for (Map.Entry<Integer, String> f : appFriends(watchId).entrySet()) {
            State.Account a = st.accountsById.get(f.getKey());
            if (a != null) {
                friend(friends, a, f.getValue());
                n++;
            }
        }
        for (WatchCare.PhoneContact p : numbers(watchId)) {
            friends.i(0).i(0).fixed(p.phone, 16).fixed(p.name, 32).fixed(p.name, 32).str("");
            n++;
        }
        Bytes groups = new Bytes();
        int g = 0;
        for (State.Group group : st.groups) {
            if (group.members.contains(watchId)) {
                groups.i(group.id).fixed(group.name, 32);
                g++;
            }
        }
        c.send(2010, new Bytes().i(1).i(watchId).i(version).i(n).raw(friends.done()).i(g).raw(groups.done()).done());
    }

    /** One friend record: uid, device type (0 a phone user), phone[16], nick[32], mark[32], url. */
    private static void friend(Bytes out, State.Account a, String mark) {
        out.i(a.id).i(0).fixed(a.mobile, 16).fixed(a.nickname, 32).fixed(mark == null ? "" : mark, 32).str(a.headUrl);
    }

    /**
     * 2015: appUid, watchUid, friendUid, phone[16], mark[32], verify[64], pinyins -> 2016 result; the
     * app user asked gets 2017 (now, or at the next sign-in).
     */
    private void askFriend(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 132) {
            return;
        }
        int watchId = b.getInt(4);
        int friendId = b.getInt(8);
        State.Watch w = guarded(me, watchId);
        State.Account owner = st.accountsById.get(friendId);
        int result = 0;
        if (w == null) {
            result = 4003;
        } else if (friendId == watchId) {
            result = 4015;
        } else if (owner == null) {
            result = 4000;
        } else if (st.binding(owner, watchId) != null || appFriends(watchId).containsKey(friendId)) {
            result = 4016;
        } else {
            st.care.asks.removeIf(a -> a.watchId == watchId && a.ownerId == friendId);
            st.care.asks.add(new WatchCare.FriendAsk(st.talk.nextMsgId++, watchId, me.id, friendId, fixed(b, 60, 64)));
            pushAsks(owner);
        }
        c.send(2016, new Bytes().i(result).done());
    }

    /** 2017 to a signed-in account: count, then {msgId, type, userId (asked), friendId (the watch), msg, nick, url}. */
    private void pushAsks(State.Account owner) {
        if (!chat.isOnline(owner.id)) {
            return;
        }
        Bytes out = new Bytes();
        int n = 0;
        for (WatchCare.FriendAsk a : st.care.asks) {
            State.Watch w = st.watches.get(a.watchId);
            if (a.ownerId == owner.id && !a.delivered && w != null) {
                out.i(a.msgId).i(1).i(owner.id).i(a.watchId).fixed(a.message, 64).fixed(w.name(), 32).str(w.headUrl());
                a.delivered = true;
                n++;
            }
        }
        if (n > 0) {
            chat.push(owner.id, 2017, new Bytes().i(n).raw(out.done()).done());
        }
    }

    /**
     * 2018 (userid, msgid, result) when it answers a watch's ask: -> 2051 (0, msgId). False when the
     * request is not a watch's.
     */
    private boolean answer(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return false;
        }
        int msgId = b.getInt(4);
        for (WatchCare.FriendAsk a : st.care.asks) {
            if (a.msgId == msgId && a.ownerId == me.id) {
                settle(me, a, b.getInt(8) == 1);
                c.send(2051, new Bytes().i(0).i(msgId).done());
                return true;
            }
        }
        return false;
    }

    /** The account answers the watch's ask without its phone (BackendServer accessor); false if none. */
    static boolean answer(State st, ChatServer chat, State.Account me, int watchId, boolean accept) {
        for (WatchCare.FriendAsk a : st.care.asks) {
            if (a.ownerId == me.id && a.watchId == watchId) {
                new WatchContacts(st, chat).settle(me, a, accept);
                return true;
            }
        }
        return false;
    }

    /** On yes the watch has a new friend, and its guardians are told (2033: watch, friend, message, 1). */
    private void settle(State.Account me, WatchCare.FriendAsk ask, boolean accept) {
        st.care.asks.remove(ask);
        State.Watch w = st.watches.get(ask.watchId);
        if (accept && w != null) {
            appFriends(w.id).put(me.id, "");
            st.care.changed(w.id);
            byte[] told = new Bytes().i(w.id).i(me.id).fixed(me.nickname + "已通过" + w.name() + "的好友验证", 64).i(1).done();
            for (State.Binding g : st.bindingsOf(w)) {
                chat.push(g.account.id, 2033, told);
            }
        }
    }

    /** 2019: appUid, phone[16], watchUid, friendUid (0: the number) -> 2020 result, watchId. */
    private void deleteFriend(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 28) {
            return;
        }
        String phone = fixed(b, 4, 16);
        int watchId = b.getInt(20);
        int friendId = b.getInt(24);
        State.Watch w = guarded(me, watchId);
        int result = 0;
        if (w == null) {
            result = 4003;
        } else if (friendId != 0) {
            State.Account a = st.accountsById.get(friendId);
            if (a != null && st.binding(a, watchId) != null) {
                result = 4017;
            } else if (appFriends(watchId).remove(friendId) == null) {
                result = 4007;
            }
        } else if (!numbers(watchId).removeIf(p -> p.phone.equals(phone))) {
            result = 4007;
        }
        if (result != 0) {
            c.send(2020, new Bytes().i(result).done());
            return;
        }
        st.care.changed(watchId);
        c.send(2020, new Bytes().i(0).i(watchId).done());
    }

    /** 2031: appUid, watchUid, n, n x {phone[16], name[32], pinyin} -> 2032 result, watchId. */
    private void addNumbers(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 12) {
            return;
        }
        int watchId = b.getInt(4);
        if (guarded(me, watchId) == null) {
            c.send(2032, new Bytes().i(4003).done());
            return;
        }
        List<WatchCare.PhoneContact> list = numbers(watchId);
        int offset = 12;
        for (int i = 0; i < b.getInt(8) && offset + 52 <= b.capacity(); i++) {
            String phone = fixed(b, offset, 16);
            String name = fixed(b, offset + 16, 32);
            offset += 52 + b.getInt(offset + 48);
            WatchCare.PhoneContact known = null;
            for (WatchCare.PhoneContact p : list) {
                if (p.phone.equals(phone)) {
                    known = p;
                }
            }
            if (known != null) {
                known.name = name;
            } else if (!phone.isEmpty()) {
                list.add(new WatchCare.PhoneContact(phone, name));
            }
        }
        st.care.changed(watchId);
        c.send(2032, new Bytes().i(0).i(watchId).done());
    }

    /** 2034: appUid, friendUid, mark[32], watchUid, pinyin -> 2035 result. */
    private void markName(ChatServer.Conn c, ByteBuffer b) {
        State.Account me = me(c, b, 0);
        if (me == null || b.capacity() < 44) {
            return;
        }
        int friendId = b.getInt(4);
        String mark = fixed(b, 8, 32);
        int watchId = b.getInt(40);
        State.Watch w = guarded(me, watchId);
        State.Account a = st.accountsById.get(friendId);
        int result = 0;
        if (w == null) {
            result = 4003;
        } else if (a != null && st.binding(a, watchId) != null) {
            st.care.marks.computeIfAbsent(watchId, k -> new LinkedHashMap<>()).put(friendId, mark);
        } else if (appFriends(watchId).containsKey(friendId)) {
            appFriends(watchId).put(friendId, mark);
        } else {
            result = 4007;
        }
        if (result == 0) {
            st.care.changed(watchId);
        }
        c.send(2035, new Bytes().i(result).done());
    }
}
