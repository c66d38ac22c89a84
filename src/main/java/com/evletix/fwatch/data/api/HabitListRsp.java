/*
 * Holds a habit reply. The outer fields describe one task: a reward text, target and obtained
 * counts, and create and finish times. habit_list holds Habit_his entries, each naming a habit
 * with an icon id and a list of HabitDate values, where each HabitDate wraps one Integer date. All
 * nested types are inner, non-static classes, so each instance needs an enclosing HabitListRsp.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class HabitListRsp extends BaseRsp {
    //对应的task
    private Integer task_id;
    private String reward;
    private Integer target_count;
    private Integer obtain_count;
    /**
     * The same task fields as Habit_task, held directly on the reply rather than in a nested
     * object.
     */
    private Integer create_time;
    private Integer finish_time;

    /**
     * Null until setHabit_list is called, because getHabit_list creates no default, unlike
     * getDate_list on each entry.
     */
    private ArrayList<Habit_his> habit_list;

    /**
     * date has package access rather than private and has no default, so getDate can return null.
     */
    public class HabitDate implements HttpParamModel {
        Integer date;

        public Integer getDate() {
            return date;
        }

        public void setDate(Integer date) {
            this.date = date;
        }
    }

    /**
     * Being an inner class, it is built outside parsing as rsp.new Habit_his(), where rsp is an
     * existing reply.
     */
    public class Habit_his implements HttpParamModel {

        //对应的habit
        private Integer habit_id;
        private String habit_name;
        private Integer icon_id;

        /**
         * Creates and stores an empty list on first read, so a habit with no dates yields an empty
         * list rather than null, and additions to it persist.
         */
        public ArrayList<HabitDate> getDate_list() {
            if(date_list == null){
                date_list = new ArrayList<HabitDate>();
            }
            return date_list;
        }

        public void setDate_list(ArrayList<HabitDate> date_list) {
            this.date_list = date_list;
        }
        private ArrayList<HabitDate> date_list ;

        public Integer getHabit_id() {
            return habit_id;
        }

        public void setHabit_id(Integer habit_id) {
            this.habit_id = habit_id;
        }

        public String getHabit_name() {
            return habit_name;
        }

        public void setHabit_name(String habit_name) {
            this.habit_name = habit_name;
        }

        public Integer getIcon_id() {
            return icon_id;
        }

        public void setIcon_id(Integer icon_id) {
            this.icon_id = icon_id;
        }
    }

    /**
     * Has the same three fields as Habit_his but no date list.
     */
    public class Habit implements HttpParamModel {
        private Integer habit_id;
        private String habit_name;
        private Integer icon_id;

        public Integer getHabit_id() {
            return habit_id;
        }

        public void setHabit_id(Integer habit_id) {
            this.habit_id = habit_id;
        }

        public String getHabit_name() {
            return habit_name;
        }

        public void setHabit_name(String habit_name) {
            this.habit_name = habit_name;
        }

        public Integer getIcon_id() {
            return icon_id;
        }

        public void setIcon_id(Integer icon_id) {
            this.icon_id = icon_id;
        }
    }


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

    /**
     * Can return null when the reply had no list, so callers must check before iterating.
     */
    public ArrayList<Habit_his> getHabit_list() {
        return habit_list;
    }

    public void setHabit_list(ArrayList<Habit_his> habit_list) {
        this.habit_list = habit_list;
    }

}
