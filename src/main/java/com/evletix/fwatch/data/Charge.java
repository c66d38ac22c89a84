/*
 * Holds one recharge option: its id, recharge amount, price and type, all as boxed Integers.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class Charge implements HttpParamModel {
	private Integer recharge_id;
	private Integer recharge;
	private Integer price;
	private Integer type;

	/**
	 * Unboxes the Integer field to int, so price must be set first, and a null price throws
	 * NullPointerException. getRecharge works the same way.
	 */
	public int getPrice() {
		return price;
	}

	public int getRecharge() {
		return recharge;
	}

	public Integer getRecharge_id() {
		return recharge_id;
	}

	public Integer getType() {
		return type;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public void setRecharge(Integer recharge) {
		this.recharge = recharge;
	}

	public void setRecharge_id(Integer recharge_id) {
		this.recharge_id = recharge_id;
	}

	public void setType(Integer type) {
		this.type = type;
	}

}
