/*
 * Request that adds the habit name and icon id to the WatchBaseReq fields. The constructor passes
 * its first four arguments to WatchBaseReq and stores the last two through the setters.
 */
package com.evletix.fwatch.data.api;

public class AddHabitReq extends WatchBaseReq {
    private String habit_name;
    private Integer icon_id;
    public AddHabitReq(String mobile, Integer app_userid, String token, Integer rptStatus, String habit_name, Integer icon_id) {
        super(mobile, app_userid, token, rptStatus);
        setHabit_name(habit_name);
        setIcon_id(icon_id);
    }
    public String getHabit_name() {
        return habit_name;
    }
    public Integer getIcon_id() {
        return icon_id;
    }
    public void setHabit_name(String habit_name) {
        this.habit_name = habit_name;
    }
    public void setIcon_id(Integer icon_id) {
        this.icon_id = icon_id;
    }

}
