/*
 * App search reply with a total and a list of AppDetail entries. total is set apart from apps, so
 * it need not equal apps.size(), and getApps returns null if unset.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.AppDetail;

import java.util.ArrayList;

public class SearchAppRsp extends BaseRsp
{
	public ArrayList<AppDetail> getApps() {
		return apps;
	}

	private int  total;
	private ArrayList<AppDetail> apps;
	public int getTotal() {
		return total;
	}
	public void setApps(ArrayList<AppDetail> apps) {
		this.apps = apps;
	}
	public void setTotal(int total) {
		this.total = total;
	}
}
