/*
 * Location query: the ids and token go to WatchBaseReq, and this class adds the app password and a
 * map_type that starts at 1.
 */
package com.evletix.fwatch.data.api;

public class GetLocationReq extends WatchBaseReq
{

	private Integer map_type = 1;
	private String app_password;

	public GetLocationReq(String mobile, String app_password, Integer app_userid, String token,
			Integer watch_userid)
	{
		super(mobile, app_userid, token, watch_userid);
		this.app_password = app_password;

	}

}
