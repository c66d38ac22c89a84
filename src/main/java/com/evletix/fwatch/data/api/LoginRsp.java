/*
 * Holds the login reply: the user's id, nickname, head image URL and token, the distance and
 * loctime settings, a refresh time, payment timing fields, a first-login flag, a notice text and
 * the bound watches as WatchInfoRsp entries. Primitive int fields read 0 when absent, while the
 * boxed ones read null.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.WatchInfoRsp;

import java.util.ArrayList;

public class LoginRsp extends BaseRsp
{
	private String nickname;
	/**
	 * A primitive int, so a missing app_userid reads as 0, which callers can't tell apart from a
	 * real 0.
	 */
	private int app_userid;
	private int distance;
	private int loctime;

	private Integer refresh_time;

	private String token;

	private String miguurl;

	private String head_url;
	private ArrayList<WatchInfoRsp> bind_list;

    private Integer payTime;
    private Integer payDest;
    private Integer paySource;
	private Boolean isFirst;

	private String notice;

	public int getAppUserId()
	{
		return app_userid;
	}

    /**
     * Returns null, not an empty list, when the data had no bound watches.
     */
    public ArrayList<WatchInfoRsp> getBind_list() {
        return bind_list;
    }

    public int getDistance()
	{
		return distance;
	}

	public String getHeadUrl() {
		return head_url;
	}

    public int getLoctime()
	{
		return loctime;
	}

	public String getMiguurl()
	{
		return miguurl;
	}

	public String getNickname()
	{
		return nickname;
	}

	public String getNotice()
	{
		return notice;
	}

    public Integer getPayDest() {
        return payDest;
    }

    public Integer getPaySource() {
        return paySource;
    }

    public Integer getPayTime() {
        return payTime;
    }

    public Integer getRefresh_time() {
        return refresh_time;
    }

    public String getToken() {
		return token;
	}

	/**
	 * Unboxes the Boolean isFirst, so this throws NullPointerException if the flag was never set;
	 * setFirst always stores a non-null value.
	 */
	public boolean isFirst() {
		return isFirst;
	}

	public void setAppUserId(int app_userid)
	{
		this.app_userid = app_userid;
	}

    public void setBind_list(ArrayList<WatchInfoRsp> rsps) {
        this.bind_list = rsps;
    }

    public void setDistance(int distance)
	{
		this.distance = distance;
	}

	public void setFirst(boolean first) {
		isFirst = first;
	}

	public void setHeadUrl(String head_url) {
		this.head_url = head_url;
	}

    public void setLoctime(int loctime)
	{
		this.loctime = loctime;
	}

	public void setMiguurl(String miguurl) {
		this.miguurl = miguurl;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public void setNotice(String notice)
	{
		this.notice = notice;
	}

    public void setPayDest(Integer payDest) {
        this.payDest = payDest;
    }

    public void setPaySource(Integer paySource) {
        this.paySource = paySource;
    }

    public void setPayTime(Integer payTime) {
        this.payTime = payTime;
    }

    public void setRefresh_time(Integer refresh_time)
	{
		this.refresh_time = refresh_time;
	}

    public void setToken(String token) {
		this.token = token;
	}

}
