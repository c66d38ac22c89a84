/*
 * Request that carries a list of HabitId entries for the watch given in WatchBaseReq. The list
 * object is stored as passed, not copied.
 */
package com.evletix.fwatch.data.api;

import java.util.ArrayList;

/**
 * 删除手表的若干习惯
 */
public class DelHabitReq extends WatchBaseReq {
    private ArrayList<HabitId> habit_list;

    public DelHabitReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                       ArrayList<HabitId> habit_list) {
        super(mobile, app_userid, token, watch_userid);
        this.habit_list = habit_list;
    }
}
