/*
 * Serializable holder of a bind-card or payment process result; callers read and set its public
 * fields directly, with no checks or defaults.
 */
package com.talrinor.wepay.kuang.bankcard;

import java.io.Serializable;

/**
 * 绑卡/支付流程的处理结果
 */
public class ProcessResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String processCode;
	public String bankCardMessage;
	public String mobileMessage;
	public String signFailMessage;
	public boolean needInputBirthday;
	public boolean canUsePayPwd;
	public String securityCardHolderIdCard;
	public String securityCardHolderName;
	public String bankCardId;
}
