/*
 * Praise request for one habit within one task of a watch user. The constructor sets habit_id
 * before task_id, but both are plain assignments, so the order has no effect.
 */
package com.evletix.fwatch.data.api;

public class HabitPraiseReq extends WatchBaseReq {
    public HabitPraiseReq(String mobile, Integer app_userid, String token, Integer watch_userid, Integer task_id, Integer habit_id) {
        super(mobile, app_userid, token, watch_userid);
        this.setHabit_id(habit_id);
        this.setTask_id(task_id);
    }

    public Integer getHabit_id() {
        return habit_id;
    }

    public void setHabit_id(Integer habit_id) {
        this.habit_id = habit_id;
    }

    private Integer habit_id;
    private Integer task_id;

    public Integer getTask_id() {
        return task_id;
    }

    public void setTask_id(Integer task_id) {
        this.task_id = task_id;
    }
}
