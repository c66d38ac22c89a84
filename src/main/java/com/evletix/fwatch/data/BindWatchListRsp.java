/*
 * Reply holding the bound watches in bind_list, which getBindList returns without copying.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;

import java.util.ArrayList;

/**
 * 已绑定的手表列表
 */
public class BindWatchListRsp extends BaseRsp {
    private ArrayList<WatchInfoRsp> bind_list;

    public ArrayList<WatchInfoRsp> getBindList() {
        return bind_list;
    }
}
