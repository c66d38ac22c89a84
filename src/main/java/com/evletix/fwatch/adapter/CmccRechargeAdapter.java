package com.evletix.fwatch.adapter;

import android.app.Activity;

import com.evletix.fwatch.data.Charge;

import java.util.ArrayList;

/**
 * Grid cells of the carrier (CMCC) recharge offers; they show like the default offers.
 */
public class CmccRechargeAdapter extends RechargeAdapter {

	public CmccRechargeAdapter(Activity activity, ArrayList<Charge> charges) {
		super(activity, charges);
	}
}
