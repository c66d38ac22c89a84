package com.evletix.fwatch.data.api;

public class GetLocationReq extends WatchBaseReq
{

	/**
	 * Always sent as 1, because no setter changes it.
	 */
	private Integer map_type = 1;
	private String app_password;

	public GetLocationReq(String token, String app_password, Integer app_userid, String client_id,
			Integer watch_userid)
	{
		super(token, app_userid, client_id, watch_userid);
		this.app_password = app_password;

	}

}
