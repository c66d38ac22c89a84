package com.evletix.fwatch.data.api;

public class GetRailTrailReq extends WatchBaseReq
{
	private String app_password;
	private Integer map_type = 1;
	/**
	 * Kept as an Integer, so the constructor throws NumberFormatException on non-numeric text.
	 */
	private Integer backdate;

	public GetRailTrailReq(String token, String app_password, Integer app_userid, String client_id, Integer watch_userid,
			String backdate)
	{
		super(token, app_userid, client_id, watch_userid);
		setBackdate(backdate);
		setApp_password(app_password);
	}

	public String getApp_password()
	{
		return app_password;
	}

	/**
	 * Returns the parsed number as text, so "03" gives "3".
	 */
	public String getBackdate()
	{
		return backdate.toString();
	}

	public void setApp_password(String app_password)
	{
		this.app_password = app_password;
	}

	public void setBackdate(String backdate)
	{
		this.backdate = Integer.valueOf(backdate);
	}

}
