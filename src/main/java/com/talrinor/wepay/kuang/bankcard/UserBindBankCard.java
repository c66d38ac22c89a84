/*
 * Describes one card the user has already bound and exposes its id, last four digits, bank name
 * and type through getters. getCardInfoString joins the bank name, the type description and a
 * localized tail built from the last four digits.
 */
package com.talrinor.wepay.kuang.bankcard;

import com.talrinor.wepay.R;
import com.talrinor.wepay.core.WepayHelper;

import java.io.Serializable;

public final class UserBindBankCard implements Serializable{
	private static final long serialVersionUID = 1L;
	public String bankCardSource;
	public String bankCardNum4;
	public String bankCardId;
	public String bankName;
	public String bankCardTypeDes;
	public String bankCodeEn;
	public String bankCardType;
	public boolean needUpdateValid;
	public boolean needCompleteCVV;
	
	public final String getBankCardIndex()
	{
		return bankCardId;
	}
	
	public final String getBankCardNum4() 
	{
		return bankCardNum4;
	}
	
	public final String getBankName()
	{
		return bankName;
	}

	public final String getCardInfoString()
	{
		// String.valueOf turns a null bank name into the text "null" rather than failing.
		return (new StringBuilder(String.valueOf(bankName))).append(bankCardTypeDes)
                .append(WepayHelper.sAppContext.getString(R.string.wepay_bankcard_tail_string, bankCardNum4)).toString();
	}
	
	public final String getbankCardType()
	{
		return bankCardType;
	}
}
