/*
 * Holds a Wi-Fi network's SSID, password and sync flag. The class defines only getters and no
 * setters, and the sync flag defaults to false.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class Wifi implements HttpParamModel{
	
	private String ssid;
	private String pwd;
	private boolean is_sync;
	

	public String getPwd() {
		return pwd;
	}
	public String getSsid() {
		return ssid;
	}
	public boolean is_sync() {
		return is_sync;
	}
	

}
