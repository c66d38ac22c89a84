package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class BaseReqMini implements HttpParamModel {
	private String mobile;
	private Integer app_userid;
	private String token;
	private long timestamp = System.currentTimeMillis() / 1000;

	public BaseReqMini(String mobile, Integer app_userid, String token) {
		super();
		this.mobile = mobile;
		this.app_userid = app_userid;
		this.token = token;
	}

	/**
	 * @return the app_userid
	 */
	public int getApp_userid() {
		return app_userid;
	}
	/**
	 * @return the mobile
	 */
	public String getMobile() {
		return mobile;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}
	/**
	 * @param app_userid
	 *            the app_userid to set
	 */
	public void setApp_userid(int app_userid) {
		this.app_userid = app_userid;
	}
	/**
	 * @param mobile
	 *            the mobile to set
	 */
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @param token
	 *            the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}
}
