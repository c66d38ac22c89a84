/*
 * Response whose switch_flag is a primitive, so a missing value reads as false.
 */
package com.evletix.fwatch.data.api;

/**
 * 防火墙开关状态
 */
public class GetFireWallRsp extends BaseRsp {
    private boolean switch_flag;

    public boolean getSwitch_flag() {
        return switch_flag;
    }
}
