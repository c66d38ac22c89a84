/*
 * Track query for a watch user that stores backdate as an Integer but takes it in and returns it
 * as a String; map_type starts at 1.
 */
package com.evletix.fwatch.data.api;

public class GetRailTrailReq extends WatchBaseReq
{
	private String app_password;
	private Integer map_type = 1;
	private Integer backdate;

	public GetRailTrailReq(String mobile, String app_password, Integer app_userid, String token, Integer watch_userid,
			String backdate)
	{
		super(mobile, app_userid, token, watch_userid);
		// setBackdate uses Integer.valueOf, so "3" is kept as 3, while a null or non-numeric
		// backdate makes the constructor throw NumberFormatException.
		setBackdate(backdate);
		setApp_password(app_password);
	}

	public String getApp_password()
	{
		return app_password;
	}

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
