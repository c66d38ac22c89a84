/*
 * Trail query for a watch user over a start and end time on a date, with a precision value and the
 * app password; map_type starts at 1. The constructor sends every argument through its setter, so
 * precision is parsed to an Integer at construction and getPrecision formats it back to a String.
 */
package com.evletix.fwatch.data.api;

public class GetTrailReq extends WatchBaseReq
{
	private String app_password;
	private Integer map_type = 1;
	private String start_time;
	private String end_time;
	private String date;
	private Integer precision;
	public GetTrailReq(	String mobile, String app_password,Integer app_userid, String token, Integer watch_userid,
						String startTime, String endTime, String date, String precision)
	{
		super(mobile, app_userid, token, watch_userid);
		setStartTime(startTime);
		setEndTime(endTime);
		setAppPassword(app_password);
		setDate(date);
		// Integer.valueOf turns "5" into 5, but throws NumberFormatException for a null or
		// non-numeric precision, which aborts construction.
		setPrecision(precision);
	}

	public String getAppPassword()
	{
		return app_password;
	}

	public String getDate()
	{
		return date;
	}

	public String getEndTime()
	{
		return end_time;
	}

	public String getPrecision()
	{
		return precision.toString();
	}

	public String getStartTime()
	{
		return start_time;
	}

	public void setAppPassword(String app_password)
	{
		this.app_password = app_password;
	}

	public void setDate(String date)
	{
		this.date = date;
	}

	public void setEndTime(String end_time)
	{
		this.end_time = end_time;
	}

	public void setPrecision(String precision)
	{
		this.precision = Integer.valueOf(precision);
	}

	public void setStartTime(String start_time)
	{
		this.start_time = start_time;
	}

}
