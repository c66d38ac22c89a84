/*
 * Recharge reply holding a list of Charge entries and a read_url string. The list accessors are
 * named ReCharges, and getReCharges returns null if no list was set.
 */
package com.evletix.fwatch.data.api;

import com.evletix.fwatch.data.Charge;

import java.util.ArrayList;

public class GetRechargeRsp extends BaseRsp
{
	private ArrayList<Charge> recharges;
	private String read_url;

	public ArrayList<Charge> getReCharges()
	{
		return recharges;
	}

	public String getRead_url()
	{
		return read_url;
	}

	public void setReCharges(ArrayList<Charge> reCharges)
	{
		this.recharges = reCharges;
	}

	public void setRead_url(String readUrl)
	{
		this.read_url = readUrl;
	}

}
