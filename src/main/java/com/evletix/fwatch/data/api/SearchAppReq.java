/*
 * Paged search request: key is the search text, while index and count select the page and are
 * passed through unchecked.
 */
package com.evletix.fwatch.data.api;

/**
 * 按关键字分页搜索应用
 */
public class SearchAppReq extends BaseReq {
    private String key;
    private int index;
    private int count;

    public SearchAppReq(String mobile, int app_userid, String token, String key, int index, int count) {
        super(mobile, app_userid, token);
        this.key = key;
        this.index = index;
        this.count = count;
    }
}
