/*
 * Names the card types as string constants; each check calls equals on the constant, so a null
 * type simply gives false.
 */
package com.talrinor.wepay.kuang.bankcard;

/**
 * 银行卡类型: CREDIT 信用卡, DEBIT 借记卡, NONE 未知
 */
public final class BankCardType
{
	public static final String NONE = "NONE";
	public static final String CREDIT = "CREDIT";
	public static final String DEBIT = "DEBIT";

	public static boolean isCreditCard(String type)
	{
		return CREDIT.equals(type);
	}

	public static boolean isDebitCard(String type)
	{
		return DEBIT.equals(type);
	}
}
