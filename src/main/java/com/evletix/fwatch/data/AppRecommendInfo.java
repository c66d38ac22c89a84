/*
 * Holds one recommendation group: its id, name, show type and the list of AppSubject items in it,
 * all stored and returned through plain accessors.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class AppRecommendInfo  implements HttpParamModel {
	private ArrayList<AppSubject> rec;
	private int recid;
	private String recname;
	private int show_type;

	/**
	 * Returns the stored list itself, or null when none was set. Changes made to the returned list
	 * show up in this object.
	 */
	public ArrayList<AppSubject> getRec() {
		return rec;
	}

	public int getRecid() {
		return recid;
	}

	public String getRecname() {
		return recname;
	}

	public int getShow_type() {
		return show_type;
	}

	public void setRec(ArrayList<AppSubject> appSubject) {
		this.rec = appSubject;
	}

	public void setRecid(int recid) {
		this.recid = recid;
	}

	public void setRecname(String recname) {
		this.recname = recname;
	}

	public void setShow_type(int show_type) {
		this.show_type = show_type;
	}
}
