/*
 * Holds a reply with a list of Course entries and a version. Unlike the forbidden-time replies,
 * the version stays a String, and getCourses returns null when no list was set.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.Course;

import java.util.ArrayList;

public class GetCourseListRsp extends BaseRsp {
    private String c_version;
    private ArrayList<Course> courses;

    public ArrayList<Course> getCourses() {
        return courses;
    }

    public String getVersion() {
        return c_version;
    }

    public void setCourses(ArrayList<Course> courses) {
        this.courses = courses;
    }

    public void setVersion(String version) {
        this.c_version = version;
    }

}
