package com.evletix.fwatch.data.api;

public class ModifyPasswordReq extends BaseReq
{
	private String new_pwd;
	private Integer verify_code;

	/**
	 * Uses the mobile-only base constructor. The accessors are named VerfiyCode, while the field is
	 * verify_code.
	 */
	public ModifyPasswordReq(String mobile,String new_pwd, Integer verify_code)
	{
		super(mobile);
		this.new_pwd = new_pwd;
		this.verify_code = verify_code;
	}

	public String getPassword()
	{
		return new_pwd;
	}

	public Integer getVerfiyCode()
	{
		return verify_code;
	}

	public void setPassword(String new_pwd)
	{
		this.new_pwd = new_pwd;
	}

	public void setVerfiyCode(Integer verify_code)
	{
		this.verify_code = verify_code;
	}

}
