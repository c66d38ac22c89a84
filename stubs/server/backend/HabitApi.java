package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.HttpFront.Call;
import backend.HttpFront.Mode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import static backend.HttpFront.fail;
import static backend.HttpFront.ok;

/**
 * The habit server (habit_reward): per watch, the habits the parents set, the days each was praised,
 * the reward task running now (target praise count, reward, praises obtained) and the finished tasks.
 * Each praise of a habit (once a day per habit) counts towards the task; reaching the target finishes
 * it. At first a watch has what the seed's "habit" entry for it holds (praises and finished tasks
 * given in days before today).
 */
final class HabitApi {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final class Habit {
        final int id;
        final String name;
        final int icon;
        final List<Integer> days = new ArrayList<>(); // yyyyMMdd of each praise

        Habit(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }
    }

    private static final class Task {
        final int id;
        String reward;
        int target;
        int obtained;
        final long created;
        long finished;

        Task(int id, String reward, int target, long created) {
            this.id = id;
            this.reward = reward;
            this.target = target;
            this.created = created;
        }

        /** Habit_task / the task fields of HabitListRsp. */
        void fill(JsonObject o) {
            o.addProperty("task_id", id);
            o.addProperty("reward", reward);
            o.addProperty("target_count", target);
            o.addProperty("obtain_count", obtained);
            o.addProperty("create_time", created);
            if (finished > 0) {
                o.addProperty("finish_time", finished);
            }
        }
    }

    private static final class WatchHabits {
        final List<Habit> habits = new ArrayList<>();
        Task task; // the running task, or null
        final List<Task> finished = new ArrayList<>(); // newest first
    }

    private JsonObject loadedSeed; // a reset (new seed) forgets what was saved
    private final Map<Integer, WatchHabits> watches = new LinkedHashMap<>();
    private int nextId;

    private HabitApi() {
    }

    static void register(HttpFront http, State st) {
        HabitApi api = new HabitApi();
        int port = BackendServer.HABIT_PORT;
        String base = "/habit_reward/second";
        http.add(port, base + "/query_task", Mode.SESSION, c -> api.bound(st, c, api::queryTask));
        http.add(port, base + "/add_habit", Mode.SESSION, c -> api.bound(st, c, api::addHabit));
        http.add(port, base + "/del_habit", Mode.SESSION, c -> api.bound(st, c, api::delHabit));
        http.add(port, base + "/set_task", Mode.SESSION, c -> api.bound(st, c, api::setTask));
        http.add(port, base + "/like", Mode.SESSION, c -> api.bound(st, c, api::like));
        http.add(port, base + "/query_task_his", Mode.SESSION, c -> api.bound(st, c, api::queryTaskHis));
    }

    private static long seconds(LocalDateTime t) {
        return t.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static int day(LocalDate d) {
        return Integer.parseInt(d.format(DAY));
    }

    /** The watch named by watch_userid, if it is bound to the caller; else null. */
    private WatchHabits watch(State st, Call c) {
        if (loadedSeed != st.seed) {
            loadedSeed = st.seed;
            watches.clear();
            nextId = 1;
        }
        State.Binding b = st.binding(c.session.account, c.num("watch_userid", 0));
        if (b == null) {
            return null;
        }
        return watches.computeIfAbsent(b.watch.id, id -> fromSeed(State.obj(State.obj(st.seed, "habit"), "" + id)));
    }

    /** The handler's answer for the watch the request names, or a refusal when it is not bound to the caller. */
    private Object bound(State st, Call c, BiFunction<WatchHabits, Call, Object> handler) {
        WatchHabits w = watch(st, c);
        return w == null ? fail(-1, "没有绑定该手表") : handler.apply(w, c);
    }

    private WatchHabits fromSeed(JsonObject seed) {
        WatchHabits w = new WatchHabits();
        LocalDate today = LocalDate.now();
        for (JsonElement e : State.arr(seed, "habits")) {
            JsonObject h = e.getAsJsonObject();
            Habit habit = new Habit(nextId++, h.get("habit_name").getAsString(), h.get("icon_id").getAsInt());
            for (JsonElement d : State.arr(h, "praised_days_ago")) {
                habit.days.add(day(today.minusDays(d.getAsInt())));
            }
            w.habits.add(habit);
        }
        for (JsonElement e : State.arr(seed, "finished")) {
            JsonObject t = e.getAsJsonObject();
            LocalDateTime end = LocalDateTime.now().minusDays(t.get("days_ago").getAsInt());
            Task task = new Task(nextId++, t.get("reward").getAsString(), t.get("target_count").getAsInt(),
                    seconds(end.minusDays(t.get("target_count").getAsInt())));
            task.obtained = task.target;
            task.finished = seconds(end);
            w.finished.add(task);
        }
        return w;
    }

    /** The running task is finished once its praises reach the target. */
    private static void checkDone(WatchHabits w) {
        if (w.task != null && w.task.obtained >= w.task.target) {
            w.task.finished = seconds(LocalDateTime.now());
            w.finished.add(0, w.task);
            w.task = null;
        }
    }

    /** HabitListRsp: the running task's fields (none when there is none) and the habits, each with
     * the days of the last week it was praised. */
    private Object queryTask(WatchHabits w, Call c) {
        JsonObject o = ok();
        if (w.task != null) {
            w.task.fill(o);
        }
        int weekAgo = day(LocalDate.now().minusDays(6));
        JsonArray list = new JsonArray();
        for (Habit h : w.habits) {
            JsonObject item = new JsonObject();
            item.addProperty("habit_id", h.id);
            item.addProperty("habit_name", h.name);
            item.addProperty("icon_id", h.icon);
            JsonArray dates = new JsonArray();
            for (int d : h.days) {
                if (d >= weekAgo) {
                    JsonObject date = new JsonObject();
                    date.addProperty("date", d);
                    dates.add(date);
                }
            }
            item.add("date_list", dates);
            list.add(item);
        }
        o.add("habit_list", list);
        return o;
    }

    /** AddHabitReq: {habit_name, icon_id}, one of the app's 20 preset icons. */
    private Object addHabit(WatchHabits w, Call c) {
        String name = c.str("habit_name");
        int icon = c.num("icon_id", -1);
        if (name == null || name.trim().isEmpty() || icon < 0 || icon > 19) {
            return fail(-1, "习惯名称不能为空");
        }
        w.habits.add(new Habit(nextId++, name.trim(), icon));
        return ok();
    }

    /** DelHabitReq: {habit_list: [{habit_id}]}. */
    private Object delHabit(WatchHabits w, Call c) {
        for (JsonElement e : State.arr(c.req, "habit_list")) {
            int id = e.getAsJsonObject().get("habit_id").getAsInt();
            w.habits.removeIf(h -> h.id == id);
        }
        return ok();
    }

    /** HabitSetTaskReq: {target_count, reward}: changes the running task, or starts a new one. */
    private Object setTask(WatchHabits w, Call c) {
        int target = c.num("target_count", 0);
        String reward = c.str("reward");
        if (target <= 0 || reward == null || reward.trim().isEmpty()) {
            return fail(-1, "请填写目标次数和奖励");
        }
        if (w.task == null) {
            w.task = new Task(nextId++, reward.trim(), target, seconds(LocalDateTime.now()));
        } else {
            w.task.target = target;
            w.task.reward = reward.trim();
            checkDone(w);
        }
        return ok();
    }

    /** HabitPraiseReq: {task_id, habit_id}: praises the habit for today, one praise more for the task. */
    private Object like(WatchHabits w, Call c) {
        if (w.task == null || w.task.id != c.num("task_id", 0)) {
            return fail(-1, "奖励任务已结束，请刷新");
        }
        int habitId = c.num("habit_id", 0);
        Habit habit = null;
        for (Habit h : w.habits) {
            if (h.id == habitId) {
                habit = h;
            }
        }
        if (habit == null) {
            return fail(-1, "该习惯已删除");
        }
        int today = day(LocalDate.now());
        if (habit.days.contains(today)) {
            return fail(-1, "今天已经表扬过了");
        }
        habit.days.add(today);
        w.task.obtained++;
        checkDone(w);
        return ok();
    }

    /** HabitHisTaskRsp: finished tasks newest first, count of them from index on (no list when none). */
    private Object queryTaskHis(WatchHabits w, Call c) {
        int index = Math.max(0, c.num("index", 0));
        int count = Math.max(0, c.num("count", 20));
        JsonObject o = ok();
        JsonArray list = new JsonArray();
        for (int i = index; i < Math.min(w.finished.size(), index + count); i++) {
            JsonObject t = new JsonObject();
            w.finished.get(i).fill(t);
            list.add(t);
        }
        if (list.size() > 0) {
            o.add("task_his", list);
        }
        return o;
    }
}
