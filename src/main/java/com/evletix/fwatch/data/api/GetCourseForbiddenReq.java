package com.evletix.fwatch.data.api;

/**
 * 查询禁用时段，version 为本地缓存的版本，"0" 表示没有缓存。
 */
public class GetCourseForbiddenReq extends WatchBaseReq {
    private String version;

    public GetCourseForbiddenReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                                 String version) {
        super(mobile, app_userid, token, watch_userid);
        this.version = version;
    }
}
