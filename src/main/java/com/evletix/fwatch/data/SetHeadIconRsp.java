/*
 * Response to a head-icon upload; getHeadUrl exposes the head_url field under a camel-case name.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;

/**
 * 上传头像结果，head_url 为新头像地址。
 */
public class SetHeadIconRsp extends BaseRsp {
    private String head_url;

    public String getHeadUrl() {
        return head_url;
    }
}
