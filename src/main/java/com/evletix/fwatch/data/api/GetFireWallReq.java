/*
 * Firewall-state query for one watch that also sends a caller-supplied rand value, stored
 * unchanged.
 */
package com.evletix.fwatch.data.api;

/**
 * 查询手表防火墙（陌生来电拦截）开关
 */
public class GetFireWallReq extends WatchBaseReq {
    private Integer rand;

    public GetFireWallReq(String mobile, Integer app_userid, String token, Integer watch_userid, Integer rand) {
        super(mobile, app_userid, token, watch_userid);
        this.rand = rand;
    }
}
