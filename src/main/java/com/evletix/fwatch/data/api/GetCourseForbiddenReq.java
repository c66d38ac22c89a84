/*
 * Forbidden-period query for one watch that adds the cached data version to the WatchBaseReq
 * fields. The constructor's version argument is stored in c_version.
 */
package com.evletix.fwatch.data.api;

/**
 * 查询禁用时段，c_version 为本地缓存的版本，"0" 表示没有缓存。
 */
public class GetCourseForbiddenReq extends WatchBaseReq {
    private String c_version; // BaseReq's version is the app's

    public GetCourseForbiddenReq(String mobile, Integer app_userid, String token, Integer watch_userid,
                                 String version) {
        super(mobile, app_userid, token, watch_userid);
        this.c_version = version;
    }
}
