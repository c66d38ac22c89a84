/*
 * Holds a contact's name, pinyin and integer type, and captures the application context when
 * constructed.
 */
package com.evletix.fwatch.talk;

import android.content.Context;

import com.evletix.fwatch.FWApplication;

public final class ChatContact {
	public Context context = null;
	public String pinYin = null;
	public String name = null;
	public int type = 0;

	public ChatContact() {
		this.context = FWApplication.getAppContext();
	}
}
