/*
 * Firewall toggle for one watch that sends a caller-supplied rand value and the new switch_flag.
 * As a primitive, switch_flag is always true or false.
 */
package com.evletix.fwatch.data.api;

/**
 * 打开或关闭手表防火墙
 */
public class SetFireWallReq extends WatchBaseReq {
    private Integer rand;
    private boolean switch_flag;

    public SetFireWallReq(String mobile, Integer app_userid, String token, Integer watch_userid, Integer rand,
                          boolean switch_flag) {
        super(mobile, app_userid, token, watch_userid);
        this.rand = rand;
        this.switch_flag = switch_flag;
    }
}
