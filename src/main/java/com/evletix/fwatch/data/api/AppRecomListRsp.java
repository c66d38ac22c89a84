/*
 * Response that carries a list of AppRecommendInfo entries and a total next to the BaseRsp result
 * fields. The list stays null until it is set.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppRecommendInfo;

import java.util.ArrayList;

/**
 * 猜你喜欢
 *
 */
public class AppRecomListRsp extends BaseRsp {

    private ArrayList<AppRecommendInfo> recommend;
    private int total;

    public ArrayList<AppRecommendInfo> getRecommend() {
        return recommend;
    }

    public int getTotal() {
        return total;
    }

    public void setRecommend(ArrayList<AppRecommendInfo> recommend) {
        this.recommend = recommend;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
