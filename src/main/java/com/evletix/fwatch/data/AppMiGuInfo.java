/*
 * Holds MiGu resource details for an app: a book id, an auth token, a resource path, a resource
 * URL and a list of MiGuResInfo entries, all through plain accessors.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class AppMiGuInfo implements HttpParamModel {
	private String book_id;
	private String auth_token;
	private String respath;
	
	private String appres_url;

	private ArrayList<MiGuResInfo> miguurl;

	public String getAppres_url() {
		return appres_url;
	}

	public String getAuthtoken() {
		return auth_token;
	}

	public String getBookid() {
		return book_id;
	}

	/**
	 * Never returns null. When no list has been set, it returns a fresh empty list that is not
	 * stored, so items added to that list are lost.
	 */
	public ArrayList<MiGuResInfo> getMiguurl() {
		return miguurl == null ? new ArrayList<MiGuResInfo>() : miguurl;
	}

	public String getRespath() {
		return respath;
	}

	public void setAppres_url(String appres_url) {
		this.appres_url = appres_url;
	}

	public void setAuthtoken(String auth_token) {
		this.auth_token = auth_token;
	}

	public void setBookid(String book_id) {
		this.book_id = book_id;
	}

	public void setMiguurl(ArrayList<MiGuResInfo> miguurl) {
		this.miguurl = miguurl;
	}

	public void setRespath(String respath) {
		this.respath = respath;
	}
}
