/*
 * Holds one bank card's details and answers display and validation questions once a supported-bank
 * entry is attached through setBankInfo. The type string "CREDIT" or "DEBIT" picks which agreement
 * URL, name resource or flag applies, and any other type yields null or false. Bank name, logo and
 * the CVV and expiry flags come from the attached entry rather than the card's own fields, so they
 * stay null or false until an entry is attached.
 */
package com.talrinor.wepay.kuang.bankcard;

import android.text.TextUtils;

import com.talrinor.wepay.R;
import com.talrinor.wepay.core.WepayHelper;

import java.io.Serializable;

public class BankCardInfo implements Serializable
{

	private static final long serialVersionUID = 1L;
	public String bankName;
	public String bankCardType = BankCardType.NONE;
	private SupportBankInfo bankInfo;
	public String bankcardNum;
	public String bankCodeEn;
	public String bankServiceTel;
	public String bankLogo;

	public SupportBankInfo getBankInfo() 
	{
		return bankInfo;
	}
	
	public void setBankInfo(SupportBankInfo bankInfo) 
	{
		this.bankInfo = bankInfo;
	}

	public boolean isNeedShowBankProtocol()
	{
		// True only when an entry is attached, the type is CREDIT or DEBIT, and that type's
		// agreement URL is non-empty; e.g. a DEBIT card whose entry has an empty
		// debitCardAgreementUrl gives false.
		boolean isValid = false;
		if( null != bankInfo && null != bankCardType )
		{
		    if( bankCardType.equals( "CREDIT" ))
		        isValid = !TextUtils.isEmpty(bankInfo.creditCardAgreementUrl);
		    else
		    {
		        if( bankCardType.equals( "DEBIT" ))
		            isValid = !TextUtils.isEmpty( bankInfo.debitCardAgreementUrl);
		    }
		}
		return isValid;
	}
	
	public String getBankProtocolUrl()
	{
		if( null != bankInfo )
		{
		    if(bankCardType.equals( "CREDIT" ) )
                return bankInfo.creditCardAgreementUrl;
		    else
		    {
		        if( bankCardType.equals( "DEBIT" ))
		            return bankInfo.debitCardAgreementUrl;
		    }
		}
		return null;
	}
	
	public String getBankName()
	{
	    // Reads the attached entry, not the bankName field above, so this is null until
	    // setBankInfo runs.
	    return null == bankInfo ? null : bankInfo.bankName;
	}
	
	public String getBankLogo()
	{
		return null == bankInfo ? null : bankInfo.bankLogo;
	}
	
	public String getCardTypeName()
	{
		String cardName = null;
				
		if( bankCardType.equals( "CREDIT" ) )
			cardName = WepayHelper.sAppContext.getString(R.string.wepay_bankcard_cc_string);
		else if( bankCardType.equals( "DEBIT" ) )
			cardName = WepayHelper.sAppContext.getString(R.string.wepay_bankcard_dc_string);
				
		return cardName;
	}
	
	public boolean getCreditCVV()
	{
		return null == bankInfo ? false : bankInfo.creditNeedCvv;
	}
	
	public boolean getCreditValid()
	{
		return null == bankInfo ? false : bankInfo.creditNeedValid;
	}
}
