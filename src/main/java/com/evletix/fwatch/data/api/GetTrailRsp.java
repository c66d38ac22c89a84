/*
 * Response holding the watch's trail as LbsGps points; getGpsTrail returns that list without
 * copying it.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.LbsGps;

import java.util.ArrayList;

/**
 * 手表轨迹，最新的点在最前。
 */
public class GetTrailRsp extends BaseRsp {
    private ArrayList<LbsGps> gps_trail;

    public ArrayList<LbsGps> getGpsTrail() {
        return gps_trail;
    }
}
