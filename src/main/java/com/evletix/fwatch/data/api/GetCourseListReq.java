package com.evletix.fwatch.data.api;

/**
 * 查询课程表，version 为本地缓存的版本，"0" 表示没有缓存。
 */
public class GetCourseListReq extends WatchBaseReq {
    private String version;

    public GetCourseListReq(String mobile, Integer app_userid, String token, Integer watch_userid, String version) {
        super(mobile, app_userid, token, watch_userid);
        this.version = version;
    }
}
