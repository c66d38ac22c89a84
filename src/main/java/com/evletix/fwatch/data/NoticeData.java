/*
 * Notice record built on BaseRsp: a time, a heading, a body text, a link, a tips id and a
 * read/unread flag.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;

public class NoticeData extends BaseRsp {
	/**
	 * These are the two values for flag, and a new notice starts unread, but setFlag accepts any
	 * int without checking it against them.
	 */
	public static final int NOTICE_UNREAD = 0;
	public static final int NOTICE_READ = 1;

    private int time;
	private String text;
	/**
	 * Stays -1 until setmTipsId assigns a real id.
	 */
	private int mTipsId = -1;

	private String title;
	private String url;
	private int flag = NOTICE_UNREAD;

    public int getFlag() {
        return flag;
    }

    /**
     * time is stored as an int and widened to long here, while setTime only accepts an int.
     */
    public long getTime() {
		return time;
	}

	public String getTipsBody() {
		return text;
	}

	public String getTipsHeading() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public int getmTipsId() {
		return mTipsId;
	}

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public void setTime(int time) {
		this.time = time;
	}

	public void setTipsBody(String name) {
		this.text = name;
	}

	public void setTipsHeading(String name) {
		this.title = name;

	}

	public void setUrl(String url) {
		this.url = url;

	}

	public void setmTipsId(int mTipsId) {
		this.mTipsId = mTipsId;
	}

}
