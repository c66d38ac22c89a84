/*
 * Holds the phone-side install data of an app: its size, download URL, package name, version
 * number and name, update tips, a monthly deadline string and a near-deadline flag. It only stores
 * and returns these values.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class AppSmartInfo  implements HttpParamModel {
	/**
	 * The fields are boxed types, so each numeric or flag value reads back as null until set,
	 * unlike primitive fields elsewhere that default to 0 or false.
	 */
	private Integer app_size;
	private String app_url;
	private String month_deadline;
	private String package_name;
	private String update_tips;
	private Integer version;
	private String version_name;
	private Boolean near_deadline;

	public Integer getApp_size() {
		return app_size;
	}

	public String getApp_url() {
		return app_url;
	}

	public String getMonth_deadline() {
		return month_deadline;
	}

	public String getPackage_name() {
		return package_name;
	}

	public String getUpdate_tips() {
		return update_tips;
	}

	public Integer getVersion() {
		return version;
	}

	public String getVersion_name() {
		return version_name;
	}

	/**
	 * Returns a Boolean that is null when unset, so callers must check for null before using it as
	 * a condition.
	 */
	public Boolean isNear_deadline() {
		return near_deadline;
	}

	public void setApp_size(Integer app_size) {
		this.app_size = app_size;
	}

	public void setApp_url(String app_url) {
		this.app_url = app_url;
	}

	public void setMonth_deadline(String month_deadline) {
		this.month_deadline = month_deadline;
	}

	public void setNear_deadline(Boolean near_deadline) {
		this.near_deadline = near_deadline;
	}

	public void setPackage_name(String package_name) {
		this.package_name = package_name;
	}

	public void setUpdate_tips(String update_tips) {
		this.update_tips = update_tips;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public void setVersion_name(String version_name) {
		this.version_name = version_name;
	}

}
