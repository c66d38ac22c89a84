/*
 * Holds a parsed reply for one weekday's blocked time ranges: a ForbiddenTime owns a weekday and a
 * list of Duration start/end pairs, and the outer reply adds a disable value and a version. Both
 * disable and version are stored as Integer but exchanged as String, parsed on set and formatted
 * on get. The ForbiddenTime, its duration list and disable get defaults on first read; getVersion
 * has none. SetCourseForbiddenReq sends a ForbiddenTime back with disable in the same String form.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class GetCourseForbiddenRsp extends BaseRsp {

    public class Duration implements HttpParamModel {
        private static final long serialVersionUID = 1L;
        private String end_time;
        private String start_time;

        public String getEnd_time() {
            return end_time;
        }

        public String getStart_time() {
            return start_time;
        }

        public void setEnd_time(String endTime) {
            this.end_time = endTime;
        }

        public void setStart_time(String startTime) {
            this.start_time = startTime;
        }

    }

    public class ForbiddenTime implements HttpParamModel {
        private static final long serialVersionUID = 1L;
        private ArrayList<Duration> duration;
        private String weekday;

        public ArrayList<Duration> getDuration() {
            if (this.duration == null) {
                this.duration = new ArrayList<GetCourseForbiddenRsp.Duration>();
            }
            return duration;
        }

        public String getWeekday() {
            return weekday;
        }

        public void setDuration(ArrayList<Duration> duration) {
            this.duration = duration;
        }

        public void setWeekday(String weekday) {
            this.weekday = weekday;
        }

    }

    private Integer c_version;
    private Integer disable;

    private ForbiddenTime forbidden;

    public String getDisable() {
        // A missing disable reads as "0" and is stored, so later reads return the same value.
        if (disable == null) {
            disable = 0;
        }
        return disable.toString();
    }

    public ForbiddenTime getForbiddenTime() {
        // Created and kept on first read, so edits to the returned object stay attached to this
        // reply.
        if (forbidden == null) {
            forbidden = new ForbiddenTime();
        }
        return forbidden;
    }

    public String getVersion() {
        // Throws NullPointerException if setVersion was never called.
        return c_version.toString();
    }

    public void setDisable(String disable) {
        // Throws NumberFormatException for null or non-numeric text; "1" is stored as 1.
        this.disable = Integer.valueOf(disable);
    }

    public void setForbiddenTime(ForbiddenTime time) {
        this.forbidden = time;
    }

    public void setVersion(String version) {
        this.c_version = Integer.valueOf(version);
    }

}
