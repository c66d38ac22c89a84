/*
 * Response whose only field is the watch's phone number in watch_mobile.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;

/**
 * 手表的电话号码
 */
public class WatchPhoneRsp extends BaseRsp {
    private String watch_mobile;

    public String getWatch_mobile() {
        return watch_mobile;
    }
}
