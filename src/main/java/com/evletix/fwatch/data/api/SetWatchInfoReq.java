/*
 * Builds a watch profile update from a WatchInfoRsp. The constructor passes the watch user id from
 * rsp to WatchBaseReq, then initWatchDevInfo copies name, sex, age, watch mobile, stature, weight
 * and step into this request's own fields. The values are Strings and Integers, so later changes
 * to rsp don't alter this request.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.WatchInfoRsp;

public class SetWatchInfoReq extends WatchBaseReq
{
	private String name;
	private String watch_mobile;
	private Integer sex;
	private Integer age;
	private Integer stature;
	private Integer weight;
	private Integer step;

	public SetWatchInfoReq(String mobile,Integer app_userid, String token,WatchInfoRsp rsp)
	{
		// rsp.getUserId() is evaluated in the super call, so a null rsp throws
		// NullPointerException before any field is set.
		super(mobile,app_userid, token,rsp.getUserId());
		// The copy happens only here, so the request is a snapshot of rsp as it was at
		// construction.
		initWatchDevInfo(rsp);
	}

	private void initWatchDevInfo(WatchInfoRsp rsp){
		setName(rsp.getName());
		setSex(rsp.getSex());
		setAge(rsp.getAge());
		setWatch_mobile(rsp.getWatchMobile());
		setStature(rsp.getStature());
		setWeight(rsp.getWeight());
		setStep(rsp.getStep());

	}

	public Integer getAge()
	{
		return age;
	}

	public String getName()
	{
		return name;
	}

	public Integer getSex()
	{
		return sex;
	}

	public Integer getStature()
	{
		return stature;
	}

	public Integer getStep()
	{
		return step;
	}

	public String getWatch_mobile()
	{
		return watch_mobile;
	}

	public Integer getWeight()
	{
		return weight;
	}

	public void setAge(Integer age)
	{
		this.age = age;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setSex(Integer sex)
	{
		this.sex = sex;
	}

	public void setStature(Integer stature)
	{
		this.stature = stature;
	}

	public void setStep(Integer step)
	{
		this.step = step;
	}

	public void setWatch_mobile(String watch_mobile)
	{
		this.watch_mobile = watch_mobile;
	}

	public void setWeight(Integer weight)
	{
		this.weight = weight;
	}
}
