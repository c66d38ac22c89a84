/*
 * Recommendation request that adds a count and an index to the BaseReq device and user fields;
 * there are no getters.
 */
package com.evletix.fwatch.data.api;

/**
 * 猜你喜欢App列表
 *
 */
public class AppRecomListReq extends BaseReq {

    private int count;
    private int index;

    public AppRecomListReq(String mobile, int app_userid, String token,
                           int count, int index) {
        super(mobile, app_userid, token);
        this.count = count;
        this.index = index;
    }

}
