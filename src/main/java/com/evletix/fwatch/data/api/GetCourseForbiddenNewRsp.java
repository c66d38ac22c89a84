/*
 * Holds a parsed reply listing weekly time slots, each a ForbiddenTimeNew row with its own
 * weekday, start and end strings and a disable flag, plus a version. The list getter creates an
 * empty list on first read, so callers can iterate or add without a null check. The version is
 * stored as an Integer but passed in and out as a String, so setVersion must run before
 * getVersion.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class GetCourseForbiddenNewRsp extends BaseRsp {

    /**
     * Inner, non-static class, so each row belongs to an enclosing reply; disable is a primitive
     * and reads false when absent.
     */
    public class ForbiddenTimeNew implements HttpParamModel {
        private static final long serialVersionUID = 1L;
        private boolean disable;
        private String end_time;
        private String start_time;
        private String weekday;

        public boolean getDisable() {
            return disable;
        }

        public String getEnd_time() {
            return end_time;
        }

        public String getStart_time() {
            return start_time;
        }

        public String getWeekday() {
            return weekday;
        }

        public void setDisable(boolean disable) {
            this.disable = disable;
        }

        public void setEnd_time(String end_time) {
            this.end_time = end_time;
        }

        public void setStart_time(String start_time) {
            this.start_time = start_time;
        }

        public void setWeekday(String weekday) {
            this.weekday = weekday;
        }

    }

    private Integer c_version;
    private ArrayList<ForbiddenTimeNew> forbidden;

    public ArrayList<ForbiddenTimeNew> getForbidden() {
        if (forbidden == null) {
            forbidden = new ArrayList<ForbiddenTimeNew>();
        }
        return forbidden;
    }

    public String getVersion() {
        // Throws NullPointerException if setVersion was never called, because c_version has no
        // default.
        return c_version.toString();
    }

    public void setForbidden(ArrayList<ForbiddenTimeNew> forbidden) {
        this.forbidden = forbidden;
    }

    public void setVersion(String version) {
        // Integer.valueOf turns "12" into 12, but throws NumberFormatException for null or
        // non-numeric text such as "v12".
        this.c_version = Integer.valueOf(version);
    }

}
