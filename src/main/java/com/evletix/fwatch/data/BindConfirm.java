/*
 * Holds a bind confirmation message: its id, send time and text, the watch user's id and nickname,
 * and the app user's id, avatar URL, nickname and mobile number. It only stores and returns these
 * values through plain accessors.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class BindConfirm implements HttpParamModel {
	/**
	 * All numeric fields are boxed Integers, so each getter returns null for a value never set,
	 * and callers must check for null before unboxing.
	 */
	private Integer msg_id;
	private Integer send_time;
	private String msg_content;
	private Integer watch_userid;
	private String watch_nickname;
	private Integer app_userid;
	private String app_header_url;
	private String app_nickname;
	private String app_mobile;

	public String getApp_header_url() {
		return app_header_url;
	}

	public String getApp_mobile() {
		return app_mobile;
	}

	public String getApp_nickname() {
		return app_nickname;
	}

	public Integer getApp_userid() {
		return app_userid;
	}

	public String getMsg_content() {
		return msg_content;
	}

	public Integer getMsg_id() {
		return msg_id;
	}

	public Integer getSend_time() {
		return send_time;
	}

	public String getWatch_nickname() {
		return watch_nickname;
	}

	public Integer getWatch_userid() {
		return watch_userid;
	}

	public void setApp_header_url(String app_header_url) {
		this.app_header_url = app_header_url;
	}

	public void setApp_mobile(String app_mobile) {
		this.app_mobile = app_mobile;
	}

	public void setApp_nickname(String app_nickname) {
		this.app_nickname = app_nickname;
	}

	public void setApp_userid(Integer app_userid) {
		this.app_userid = app_userid;
	}

	public void setMsg_content(String msg_content) {
		this.msg_content = msg_content;
	}

	public void setMsg_id(Integer msg_id) {
		this.msg_id = msg_id;
	}

	public void setSend_time(Integer send_time) {
		this.send_time = send_time;
	}

	public void setWatch_nickname(String watch_nickname) {
		this.watch_nickname = watch_nickname;
	}

	public void setWatch_userid(Integer watch_userid) {
		this.watch_userid = watch_userid;
	}

}
