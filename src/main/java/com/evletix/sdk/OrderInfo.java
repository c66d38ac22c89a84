/*
 * Mutable holder of a payment result's order id, amount, item description and channel message,
 * built by the pay classes when they call back.
 */
package com.evletix.sdk;

/**
 * 支付结果里的订单信息
 */
public class OrderInfo {
	public String orderId;
	public String amount;
	public String payTip;
	public String message; // 支付渠道给出的结果说明

	public OrderInfo(String orderId, String amount, String payTip, String message) {
		this.orderId = orderId;
		this.amount = amount;
		this.payTip = payTip;
		this.message = message;
	}
}
