/*
 * Version-check request that passes null as the mobile to BaseReq's single-argument constructor.
 */
package com.evletix.fwatch.data.api;

/**
 * 版本检查请求，只带 BaseReq 里的版本和包名信息。
 */
public class CheckVersionReq extends BaseReq {
    public CheckVersionReq() {
        super(null);
    }
}
