/*
 * Response with one boxed mod value, read through getMod.
 */
package com.evletix.fwatch.data.api;

/**
 * 手表定位模式 mod
 */
public class GetLocModeRsp extends BaseRsp {
    private Integer mod;

    public Integer getMod() {
        return mod;
    }
}
