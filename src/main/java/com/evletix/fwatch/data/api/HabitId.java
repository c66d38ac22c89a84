/*
 * Wraps a single habit id; the constructor sets it, and the setter can replace it later.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class HabitId implements HttpParamModel {

    public HabitId(Integer habit_id){
        this.habit_id = habit_id;
    }
    private Integer habit_id;

    public Integer getHabit_id() {
        return habit_id;
    }

    public void setHabit_id(Integer habit_id) {
        this.habit_id = habit_id;
    }
}
