package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The watch screens' calls on the device server (dev_manage) and the firewall switch (app_manage):
 * who guards a watch (get_watch_bind_app_list), binding by the watch's code (bind: at once when the
 * watch has no guardian, else a request to its first guardian, answered by query_confirm and
 * deal_confirm), adding a guardian (quick_bind), unbinding, the watch's details (get/set_watch_dev_info),
 * its Wi-Fi list (get_wifi, set_wifi) and firewall (getfirewall, setfirewall). The bind code and what
 * the watch reports come from the seed (watch info, "bind_code"); the rest is kept here. Commands go to
 * the phones over the command socket: 1024 to a guardian when a bind request waits, 16 to a user a
 * watch was bound to.
 */
final class WatchCare {
    /** A bind request waiting for the watch's first guardian. */
    static final class Confirm {
        final int msgId;
        final int watchId;
        final int requesterId;
        final int guardianId;
        final String message;
        final String relation;
        final long sentAt = System.currentTimeMillis() / 1000;

        Confirm(int msgId, int watchId, int requesterId, int guardianId, String message, String relation) {
            this.msgId = msgId;
            this.watchId = watchId;
            this.requesterId = requesterId;
            this.guardianId = guardianId;
            this.message = message;
            this.relation = relation;
        }
    }

    /** A number the watch may call and be called by, added from a phone (uid 0 in the friend list). */
    static final class PhoneContact {
        final String phone;
        String name;

        PhoneContact(String phone, String name) {
            this.phone = phone;
            this.name = name;
        }
    }

    /** What a phone's 2015 asked: the watch to befriend an app user, who answers it (2018). */
    static final class FriendAsk {
        final int msgId;
        final int watchId;
        final int askerId; // the guardian who asked
        final int ownerId; // the account asked
        final String message;
        boolean delivered;

        FriendAsk(int msgId, int watchId, int askerId, int ownerId, String message) {
            this.msgId = msgId;
            this.watchId = watchId;
            this.askerId = askerId;
            this.ownerId = ownerId;
            this.message = message;
        }
    }

    /** The watch screens' state beside State's (State.care; cleared with State.load). */
    static final class Care {
        final List<Confirm> confirms = new ArrayList<>();
        final Map<Integer, List<JsonObject>> wifi = new LinkedHashMap<>(); // watch -> Wifi {ssid, pwd, is_sync}
        final Map<Integer, Boolean> firewall = new LinkedHashMap<>();
        final Map<Integer, List<PhoneContact>> phoneContacts = new LinkedHashMap<>();
        final Map<Integer, Map<Integer, String>> appFriends = new LinkedHashMap<>(); // watch -> account -> mark
        final Map<Integer, Map<Integer, String>> marks = new LinkedHashMap<>(); // watch -> guardian -> mark given
        final Map<Integer, Integer> versions = new LinkedHashMap<>(); // watch -> friend list version
        final List<FriendAsk> asks = new ArrayList<>();
        private int nextMsgId = 1;

        void clear() {
            confirms.clear();
            wifi.clear();
            firewall.clear();
            phoneContacts.clear();
            appFriends.clear();
            marks.clear();
            versions.clear();
            asks.clear();
            nextMsgId = 1;
        }

        int newMsgId() {
            return nextMsgId++;
        }

        int version(int watchId) {
            return versions.getOrDefault(watchId, 1);
        }

        /** The watch's friend list changed: a new version, so the phones fetch it again (2009). */
        void changed(int watchId) {
            versions.put(watchId, version(watchId) + 1);
        }
    }

    // ---- the endpoints ----

    private final State st;
    private final CmdServer cmd;

    private WatchCare(State st, CmdServer cmd) {
        this.st = st;
        this.cmd = cmd;
    }

    static void register(HttpFront http, State st, CmdServer cmd) {
        WatchCare api = new WatchCare(st, cmd);
        int dev = BackendServer.DEV_PORT;
        String base = "/dev_manage/second";
        http.add(dev, base + "/get_watch_bind_app_list", Mode.SESSION, api::bindAppList);
        http.add(dev, base + "/bind", Mode.SESSION, api::bind);
        http.add(dev, base + "/quick_bind", Mode.SESSION, api::quickBind);
        http.add(dev, base + "/unbind_watch", Mode.SESSION, api::unbind);
        http.add(dev, base + "/get_watch_dev_info", Mode.SESSION, api::devInfo);
        http.add(dev, base + "/set_watch_dev_info", Mode.SESSION, api::setDevInfo);
        http.add(dev, base + "/query_confirm", Mode.SESSION, api::queryConfirm);
        http.add(dev, base + "/deal_confirm", Mode.SESSION, api::dealConfirm);
        http.add(dev, base + "/get_wifi", Mode.SESSION, api::getWifi);
        http.add(dev, base + "/set_wifi", Mode.SESSION, api::setWifi);
        int manage = BackendServer.MANAGE_PORT;
        http.add(manage, "/app_manage/second/getfirewall", Mode.SESSION, api::getFirewall);
        http.add(manage, "/app_manage/second/setfirewall", Mode.SESSION, api::setFirewall);
    }

    private State.Watch watch(Call c) {
        return st.watches.get(c.num("watch_userid", -1));
    }

    /** The session's binding to the request's watch, or null. */
    private State.Binding mine(Call c) {
        return st.binding(c.session.account, c.num("watch_userid", -1));
    }

    private static JsonObject notBound() {
        return fail(-1, "您没有绑定该手表");
    }

    /** WatchBindAppListRsp: the watch's guardians (anyone signed in may ask, before binding). */
    private Object bindAppList(Call c) {
        State.Watch w = watch(c);
        if (w == null) {
            return fail(-1, "手表不存在");
        }
        JsonArray list = new JsonArray();
        for (State.Binding b : st.bindingsOf(w)) {
            JsonObject o = new JsonObject();
            o.addProperty("app_mobile", b.account.mobile);
            o.addProperty("app_userid", b.account.id);
            o.addProperty("beizhu", b.relation == null ? "" : b.relation);
            o.addProperty("head_url", b.account.headUrl);
            o.addProperty("nickname", b.account.nickname);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("bind_list", list);
        return o;
    }

    /**
     * BindWatchReq: the watch's code must match. No guardian yet: bound now (the number given is kept if
     * the watch reports none). Guardians: a request to the first of them (told by command 1024).
     */
    private Object bind(Call c) {
        State.Watch w = watch(c);
        State.Account me = c.session.account;
        if (w == null) {
            return fail(-1, "手表不存在");
        }
        String code = w.device.has("bind_code") ? w.device.get("bind_code").getAsString() : null;
        if (code == null || !code.equals(Integer.toString(c.num("verify_code", -1)))) {
            return fail(-3, "验证码错误");
        }
        if (st.binding(me, w.id) != null) {
            return fail(-2, "您已绑定该手表");
        }
        List<State.Binding> guardians = st.bindingsOf(w);
        String relation = c.str("relation");
        String number = c.str("watch_mobile");
        if (number != null && !AccountApi.isMobile(number)) {
            return fail(-1, "手表号码无效");
        }
        if (guardians.isEmpty()) {
            if (w.mobile().isEmpty() && number != null) {
                w.info.addProperty("watch_mobile", number);
            }
            st.bind(me, w, relation);
            st.care.changed(w.id);
            return ok();
        }
        if (number != null) {
            return fail(-2, "该手表已有监护人，请向监护人申请");
        }
        State.Binding first = guardians.get(0);
        for (State.Binding b : guardians) {
            if (b.admin) {
                first = b;
            }
        }
        for (Iterator<Confirm> it = st.care.confirms.iterator(); it.hasNext();) {
            Confirm old = it.next();
            if (old.watchId == w.id && old.requesterId == me.id) {
                it.remove(); // asked again: the newer request replaces it
            }
        }
        String message = c.str("verify_msg");
        st.care.confirms.add(new Confirm(st.care.newMsgId(), w.id, me.id, first.account.id, message == null ? "" : message, relation));
        cmd.push(first.account.id, 1024);
        return ok();
    }

    /** BindWatchQuickReq: a guardian binds another user (by id, or by number) to the watch. */
    private Object quickBind(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        State.Account to = st.accountsById.get(c.num("bind_userid", -1));
        if (to == null) {
            to = st.accounts.get(c.str("bind_mobile"));
        }
        if (to == null) {
            return fail(-4, "该号码未注册");
        }
        if (st.binding(to, mine.watch.id) != null) {
            return fail(-2, "已经绑定");
        }
        st.bind(to, mine.watch, null);
        st.care.changed(mine.watch.id);
        return ok();
    }

    /** UnbindWatchReq: the binding goes; the next guardian, if any, becomes the first. */
    private Object unbind(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        c.session.account.bindings.remove(mine);
        c.session.account.friendVersion++;
        List<State.Binding> rest = st.bindingsOf(mine.watch);
        if (mine.admin && !rest.isEmpty()) {
            rest.get(0).admin = true;
        }
        Map<Integer, String> given = st.care.marks.get(mine.watch.id);
        if (given != null) {
            given.remove(c.session.account.id);
        }
        st.care.changed(mine.watch.id);
        return ok();
    }

    /** WatchInfoRsp: what the watch reports, as this user sees it. */
    private Object devInfo(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        JsonObject o = st.watchInfo(mine);
        o.addProperty("result", 1);
        return o;
    }

    /** SetWatchInfoReq: name, watch_mobile, sex, age, stature, weight, step. */
    private Object setDevInfo(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        String name = c.str("name");
        if (name == null || name.trim().isEmpty()) {
            return fail(-1, "名字不能为空");
        }
        String number = c.str("watch_mobile");
        if (number != null && !number.isEmpty() && !AccountApi.isMobile(number)) {
            return fail(-1, "手表号码无效");
        }
        JsonObject info = mine.watch.info;
        info.addProperty("name", name.trim());
        info.addProperty("watch_mobile", number == null ? "" : number);
        for (String field : new String[] {"sex", "age", "stature", "weight", "step"}) {
            if (c.req.has(field)) {
                info.addProperty(field, c.num(field, 0));
            }
        }
        return ok();
    }

    /** QueryConfirmRsp: the bind requests waiting for this user. */
    private Object queryConfirm(Call c) {
        JsonArray list = new JsonArray();
        for (Confirm f : st.care.confirms) {
            if (f.guardianId != c.session.account.id) {
                continue;
            }
            State.Account from = st.accountsById.get(f.requesterId);
            State.Watch w = st.watches.get(f.watchId);
            JsonObject o = new JsonObject();
            o.addProperty("msg_id", f.msgId);
            o.addProperty("send_time", f.sentAt);
            o.addProperty("msg_content", f.message);
            o.addProperty("watch_userid", f.watchId);
            o.addProperty("watch_nickname", w == null ? "" : w.name());
            o.addProperty("app_userid", f.requesterId);
            o.addProperty("app_header_url", from == null ? "" : from.headUrl);
            o.addProperty("app_nickname", from == null ? "" : from.nickname);
            o.addProperty("app_mobile", from == null ? "" : from.mobile);
            list.add(o);
        }
        JsonObject o = ok();
        o.add("confirm_msg", list);
        return o;
    }

    /**
     * DealConfirmReq: the guardian accepts (the requester is bound and told by command 16) or refuses.
     * 2 when the request is no longer waiting.
     */
    private Object dealConfirm(Call c) {
        int msgId = c.num("msg_id", -1);
        Confirm found = null;
        for (Confirm f : st.care.confirms) {
            if (f.msgId == msgId && f.guardianId == c.session.account.id) {
                found = f;
            }
        }
        if (found == null) {
            JsonObject o = ok();
            o.addProperty("result", 2);
            return o;
        }
        st.care.confirms.remove(found);
        State.Account requester = st.accountsById.get(found.requesterId);
        State.Watch w = st.watches.get(found.watchId);
        boolean accept = c.req.has("accept") && c.req.get("accept").getAsBoolean();
        if (accept && requester != null && w != null && st.binding(c.session.account, w.id) != null) {
            st.bind(requester, w, found.relation);
            st.care.changed(w.id);
            cmd.push(requester.id, 16);
        }
        return ok();
    }

    /** A WatchWifiActivity.WifiListRsp: the watch's saved networks. */
    private Object getWifi(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        JsonArray list = new JsonArray();
        for (JsonObject w : st.care.wifi.getOrDefault(mine.watch.id, new ArrayList<>())) {
            list.add(w.deepCopy());
        }
        JsonObject o = ok();
        o.add("wifi_list", list);
        return o;
    }

    /** SetWifiReq: action_type 0 adds, 1 changes the password of, 2 deletes the network named ssid. */
    private Object setWifi(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        String ssid = c.str("ssid");
        String pwd = c.str("pwd");
        int action = c.num("action_type", -1);
        if (ssid == null || ssid.trim().isEmpty()) {
            return fail(-1, "Wi-Fi名称不能为空");
        }
        List<JsonObject> list = st.care.wifi.computeIfAbsent(mine.watch.id, k -> new ArrayList<>());
        JsonObject entry = null;
        for (JsonObject w : list) {
            if (w.get("ssid").getAsString().equals(ssid)) {
                entry = w;
            }
        }
        if (action == 2) {
            if (entry == null) {
                return fail(-1, "没有这个Wi-Fi");
            }
            list.remove(entry);
            return ok();
        }
        if (action != 0 && action != 1) {
            return fail(-1, "操作无效");
        }
        if (action == 0 && entry != null) {
            return fail(-1, "该Wi-Fi已添加");
        }
        if (entry == null) {
            entry = new JsonObject();
            entry.addProperty("ssid", ssid);
            list.add(entry);
        }
        entry.addProperty("pwd", pwd == null ? "" : pwd);
        entry.addProperty("is_sync", mine.watch.online()); // the watch takes it now, or when next on line
        return ok();
    }

    /** GetFireWallRsp: switch_flag, whether the watch refuses calls from numbers not in its list. */
    private Object getFirewall(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        JsonObject o = ok();
        o.addProperty("switch_flag", st.care.firewall.getOrDefault(mine.watch.id, false));
        return o;
    }

    private Object setFirewall(Call c) {
        State.Binding mine = mine(c);
        if (mine == null) {
            return notBound();
        }
        st.care.firewall.put(mine.watch.id, c.req.has("switch_flag") && c.req.get("switch_flag").getAsBoolean());
        return ok();
    }
}
