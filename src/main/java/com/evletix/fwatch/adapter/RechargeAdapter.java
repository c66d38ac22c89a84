/*
 * Shows each Charge as a grid cell. getCount returns 0 for a null list, while getItem and getView
 * index the list directly. The price line is the charge label, the amount and the yuan string
 * joined with no spaces.
 */
package com.evletix.fwatch.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evletix.fwatch.data.Charge;
import com.evletix.fwatch.rs.R;

import java.util.ArrayList;

/**
 * Grid cells of the recharge offers: the price in yuan (prices are in fen) and, for a type 1
 * offer, the bonus (recharge minus price). For example price 1000, recharge 1500 shows
 * "充值10元" and "送5元".
 */
public class RechargeAdapter extends BaseAdapter {

	protected Activity activity;
	protected ArrayList<Charge> charges;

	public RechargeAdapter(Activity activity, ArrayList<Charge> charges) {
		this.activity = activity;
		this.charges = charges;
	}

	@Override
	public int getCount() {
		return charges == null ? 0 : charges.size();
	}

	@Override
	public Object getItem(int position) {
		return charges.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent and false gives the cell the grid's layout params without
			// attaching it; the grid adds the cell itself.
			convertView = activity.getLayoutInflater().inflate(R.layout.griditem_charge, parent, false);
		}
		Charge charge = charges.get(position);
		String yuan = activity.getString(R.string.yuan);
		TextView priceView = (TextView) convertView.findViewById(R.id.tv_charge_price);
		priceView.setText(activity.getString(R.string.charge) + (charge.getPrice() / 100) + yuan);
		TextView giveView = (TextView) convertView.findViewById(R.id.tv_charge_give);
		// A null type is treated like any type other than 1: the bonus line is hidden, which also
		// clears it on a recycled cell.
		if (charge.getType() != null && charge.getType().intValue() == 1) {
			giveView.setText(activity.getString(R.string.give) + (charge.getRecharge() - charge.getPrice()) / 100 + yuan);
			giveView.setVisibility(View.VISIBLE);
		} else {
			giveView.setVisibility(View.GONE);
		}
		return convertView;
	}
}
