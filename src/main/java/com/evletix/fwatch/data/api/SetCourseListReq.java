/*
 * Sends a watch's weekly course table as a list of Course entries on top of the WatchBaseReq
 * fields. The list reference is stored, not copied.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.Course;

import java.util.ArrayList;

/**
 * 保存整周课程表
 */
public class SetCourseListReq extends WatchBaseReq {
    private ArrayList<Course> courses;

    public SetCourseListReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                            ArrayList<Course> courses) {
        super(mobile, app_userid, token, watch_userid);
        this.courses = courses;
    }
}
