/*
 * Response listing, for each bound watch, an app's sync state as SyncInfo entries. Every SyncInfo
 * field is a boxed Integer, so a value the reply leaves out reads as null rather than zero.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

/**
 * 应用在每只绑定手表上的同步状态
 */
public class AppStatusRsp extends BaseRsp {
    private ArrayList<SyncInfo> synced;

    public ArrayList<SyncInfo> getSynced() {
        return synced;
    }

    /**
     * status 1 表示手表上已安装
     */
    public static class SyncInfo implements HttpParamModel {
        private Integer watch_userid;
        private Integer free_space;
        private Integer status;

        public Integer getWatch_userid() {
            return watch_userid;
        }

        public Integer getFree_space() {
            return free_space;
        }

        public Integer getStatus() {
            return status;
        }
    }
}
