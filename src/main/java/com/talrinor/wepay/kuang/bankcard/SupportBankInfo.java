/*
 * Serializable holder of one supported bank's details, with flags per card type; callers read and
 * set its public fields directly, without checks.
 */
package com.talrinor.wepay.kuang.bankcard;

import java.io.Serializable;

/**
 * 支持的银行及其对信用卡/借记卡的要求
 */
public class SupportBankInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	public String bankName;
	public String bankLogo;
	public String bankCodeEn;
	public String creditCardAgreementUrl;
	public String debitCardAgreementUrl;
	public boolean supportCredit;
	public boolean supportDebit;
	public boolean creditNeedCvv;
	public boolean creditNeedValid;
}
