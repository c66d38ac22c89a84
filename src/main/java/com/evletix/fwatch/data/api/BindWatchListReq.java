/*
 * Request that sends only the BaseReq credentials to fetch the account's bound watches.
 */
package com.evletix.fwatch.data.api;

/**
 * 获取已绑定手表列表请求
 */
public class BindWatchListReq extends BaseReq {
    public BindWatchListReq(String mobile, Integer app_userid, String token) {
        super(mobile, app_userid, token);
    }
}
