/*
 * Recharge query for an account, carrying the app password and a pay type, for which
 * PAY_TYPE_DEFAULT (0) and PAY_TYPE_CMCC (1) are the values offered.
 */
package com.evletix.fwatch.data.api;

public class GetRechargeReq extends BaseReq
{
	public static int PAY_TYPE_DEFAULT = 0;
	public static int PAY_TYPE_CMCC = 1;

	private String app_password;
	private Integer pay_type;

	public GetRechargeReq(String mobile, Integer app_userid, String token, String app_password, Integer pay_type)
	{
		super(mobile, app_userid, token);
		this.app_password = app_password;
		this.pay_type = pay_type;
	}

}
