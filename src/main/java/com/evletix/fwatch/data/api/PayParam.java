/*
 * Flat set of public payment fields, read and written directly with no accessors or checks; unset
 * ints stay 0 and unset Strings stay null.
 */
package com.evletix.fwatch.data.api;

import com.litesuits.http.request.param.HttpParamModel;

public class PayParam implements HttpParamModel{
	public int uid;
	public String imei;
	public String imsi;
	public String iccid;
	public int chargeseq;
	public int fee;
	public String refer;
	public int chargetype;
	public int sdkindx;

	public int appid;
	public int apkid;
	public int apkver;
	public int prover;

	public String feename;
	public String ext;
	public String partner;
}
