/*
 * Plain model of one habit task: reward text, target and obtained counts, and create and finish
 * times, each with a getter and setter and no defaults. It mirrors the task fields that
 * HabitListRsp holds on the reply itself. All fields are boxed, so any field missing from the data
 * reads back as null rather than 0.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class Habit_task implements HttpParamModel {
    private Integer task_id;
    private String reward;
    private Integer target_count;
    /**
     * Not checked against target_count, so a value above the target is stored as given.
     */
    private Integer obtain_count;
    private Integer create_time;
    private Integer finish_time;

    public Integer getTask_id() {
        return task_id;
    }

    public void setTask_id(Integer task_id) {
        this.task_id = task_id;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public Integer getTarget_count() {
        return target_count;
    }

    public void setTarget_count(Integer target_count) {
        this.target_count = target_count;
    }

    public Integer getObtain_count() {
        return obtain_count;
    }

    public void setObtain_count(Integer obtain_count) {
        this.obtain_count = obtain_count;
    }

    public Integer getCreate_time() {
        return create_time;
    }

    public void setCreate_time(Integer create_time) {
        this.create_time = create_time;
    }

    public Integer getFinish_time() {
        return finish_time;
    }

    public void setFinish_time(Integer finish_time) {
        this.finish_time = finish_time;
    }
}
