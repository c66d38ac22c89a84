/*
 * Plain holder for one pay request's fields, filled by JsBridge from page JSON; the string fields
 * stay null unless set.
 */
package com.evletix.fwatch.pay;

/**
 * 描述：PayInfo.java的实现用于创建充值实体对象.
 * <p>
 */
public final class PayInfo {

	/**
	 * 支付方式(1:支付宝;2:微信支付).
	 */
	public int payMethod;
	/**
	 * 商品名称.
	 */
	public String payName;
	/**
	 * 商品总金额.
	 */
	public String fee;
	/**
	 * 商品的ID.
	 */
	public String feeId;
	/**
	 * 充值的扩展.
	 */
	public String expand;
	/**
	 * 充值的回调地址.
	 */
	public String callback;

	/**
	 * (non-Javadoc).
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// callback is left out, and payMethod is quoted even though it is an int.
		return "PayInfo{" + "payMethod='" + payMethod + '\'' + ", payName='" + payName + '\'' + ", fee='" + fee
				+ '\'' + ", feeid='" + feeId + '\'' + ", expand='" + expand + '\'' + '}';
	}
}
