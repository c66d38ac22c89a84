/*
 * Registration request: LoginReq takes the account and password, and this class adds a nickname
 * and a primitive int verify code, which can't be null and defaults to 0.
 */
package com.evletix.fwatch.data.api;

public class RegisterReq extends LoginReq
{
	private String nickname;
	private int verify_code;

	public RegisterReq(String account, String password,String nickname,int verify_code)
	{
		super(account, password);
		this.nickname = nickname;
		this.verify_code = verify_code;
		
	}
	public String getNickname()
	{
		return nickname;
	}

	public int getVerify_code()
	{
		return verify_code;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}
	
	public void setVerify_code(int verify_code)
	{
		this.verify_code = verify_code;
	}
}
