/*
 * Response whose task_his list of Habit_task entries is returned by reference.
 */
package com.evletix.fwatch.data.api;

import java.util.ArrayList;

/**
 * 历史奖励任务，一页
 */
public class HabitHisTaskRsp extends BaseRsp {
    private ArrayList<Habit_task> task_his;

    public ArrayList<Habit_task> getTask_his() {
        return task_his;
    }
}
