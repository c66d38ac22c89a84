/*
 * Holds a location reply. Only the single baidu_gps point has accessors, and getBaiduGps returns
 * null when no point was set.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.LbsGps;

import java.util.ArrayList;

public class GetLocationRsp extends BaseRsp
{

	private LbsGps baidu_gps;
	private ArrayList<LbsGps> baidu_gps_list;

	public LbsGps getBaiduGps()
	{
		return baidu_gps;
	}

	public void setBaidu_gps(LbsGps gps)
	{
		this.baidu_gps = gps;
	}

}
