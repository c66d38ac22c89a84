/*
 * Holds one recommended item: its id, name, image URL, description, an H5 link and a show type,
 * all through plain accessors.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class AppSubject implements HttpParamModel {
	private String desc;
	private String h5_href;
	/**
	 * The int fields read back as 0 until set, and the String fields read back as null.
	 */
	private int item_id;
	private String item_name;
	private String item_url;
	private int show_type;

	public String getDesc() {
		return desc;
	}

	public String getH5_href() {
		return h5_href;
	}

	public int getItem_id() {
		return item_id;
	}

	public String getItem_name() {
		return item_name;
	}

	public String getItem_url() {
		return item_url;
	}

	public int getShow_type() {
		return show_type;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setItem_id(int item_id) {
		this.item_id = item_id;
	}

	public void setItem_name(String item_name) {
		this.item_name = item_name;
	}

	public void setItem_url(String item_url) {
		this.item_url = item_url;
	}

	public void setShow_type(int show_type) {
		this.show_type = show_type;
	}

}
