/*
 * Holds one dialog style integer set through setPayDialogStyle.
 */
package com.evletix.sdk;

/**
 * 支付对话框样式
 */
public class PayDialogMgr {
	private int payDialogStyle;

	public void setPayDialogStyle(int style) {
		payDialogStyle = style;
	}
}
