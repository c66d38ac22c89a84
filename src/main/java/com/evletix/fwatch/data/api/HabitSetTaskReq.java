/*
 * Request that sends a target count and a reward text for one watch user's habit task. It extends
 * BaseReq and keeps watch_userid itself, unlike HabitPraiseReq, which passes it to WatchBaseReq.
 * The constructor sends each value through its setter without validation, so null or negative
 * counts are kept as given.
 */
package com.evletix.fwatch.data.api;

public class HabitSetTaskReq extends BaseReq {
    private String reward;
    private Integer target_count;
    private Integer watch_userid;

    public HabitSetTaskReq(String mobile, Integer app_userid, String token, Integer watch_userid,Integer target_count,String reward) {
        super(mobile, app_userid, token);
        this.setWatch_userid(watch_userid);
        this.setTarget_count(target_count);
        this.setReward(reward);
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

    public Integer getWatch_userid() {
        return watch_userid;
    }

    public void setWatch_userid(Integer watch_userid) {
        this.watch_userid = watch_userid;
    }

}
