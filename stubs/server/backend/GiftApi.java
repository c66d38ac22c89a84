package backend;

import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The praise server (api.watch-service.example:8085, plain JSON): actionid 3003 reads a watch's praise
 * counts and today's steps for one parent, 3001 gives the watch 1 to 5 stars, once a day per parent.
 * Steps and the praise received before come from the watch's seed entry (steps_today, praise_total).
 */
final class GiftApi {
    private static final class Praise {
        final int source;
        final int target;
        final int stars;
        final LocalDate day;

        Praise(int source, int target, int stars, LocalDate day) {
            this.source = source;
            this.target = target;
            this.stars = stars;
            this.day = day;
        }
    }

    private JsonObject loadedSeed; // a reset (new seed) forgets the praises
    private final List<Praise> praises = new ArrayList<>();

    private GiftApi() {
    }

    static void register(HttpFront http, State st) {
        GiftApi api = new GiftApi();
        http.add(BackendServer.GIFT_PORT, "/api/mobile_api.form", Mode.PLAIN, c -> api.handle(st, c));
    }

    /** {actionid, data: {gift_source, gift_target[, gift_star_count]}} -> GiftRsp (status 1 ok). */
    private Object handle(State st, Call c) {
        if (loadedSeed != st.seed) {
            loadedSeed = st.seed;
            praises.clear();
        }
        JsonObject data = State.obj(c.req, "data");
        JsonObject rsp = new JsonObject();
        int source;
        int target;
        try {
            source = Integer.parseInt(data.get("gift_source").getAsString());
            target = Integer.parseInt(data.get("gift_target").getAsString());
        } catch (RuntimeException e) {
            rsp.addProperty("status", 0);
            return rsp;
        }
        State.Account a = st.accountsById.get(source);
        State.Binding b = a == null ? null : st.binding(a, target);
        if (b == null) {
            rsp.addProperty("status", 0);
            return rsp;
        }
        LocalDate today = LocalDate.now();
        int action = c.num("actionid", 0);
        if (action == 3001) {
            int stars = data.has("gift_star_count") ? data.get("gift_star_count").getAsInt() : 0;
            if (stars < 1 || stars > 5) {
                rsp.addProperty("status", 0);
                return rsp;
            }
            for (Praise p : praises) {
                if (p.source == source && p.target == target && p.day.equals(today)) {
                    rsp.addProperty("status", 2); // already praised today
                    return rsp;
                }
            }
            praises.add(new Praise(source, target, stars, today));
        } else if (action != 3003) {
            rsp.addProperty("status", 0);
            return rsp;
        }
        int mine = 0;
        int todayStars = 0;
        Set<Integer> todayUsers = new HashSet<>();
        int total = b.watch.device.has("praise_total") ? b.watch.device.get("praise_total").getAsInt() : 0;
        for (Praise p : praises) {
            if (p.target != target) {
                continue;
            }
            total += p.stars;
            if (p.day.equals(today)) {
                todayStars += p.stars;
                todayUsers.add(p.source);
                if (p.source == source) {
                    mine = p.stars;
                }
            }
        }
        rsp.addProperty("status", 1);
        rsp.addProperty("gift_star_count", mine);
        rsp.addProperty("gift_today", todayStars);
        rsp.addProperty("gift_today_user", todayUsers.size());
        rsp.addProperty("gift_total", total);
        rsp.addProperty("step_today", b.watch.device.has("steps_today") ? b.watch.device.get("steps_today").getAsInt() : 0);
        rsp.addProperty("user_nick", b.markName != null ? b.markName : b.watch.name());
        return rsp;
    }
}
