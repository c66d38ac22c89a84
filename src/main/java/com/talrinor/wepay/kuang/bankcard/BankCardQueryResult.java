/*
 * Bundles the results of a bank card query: the card-bin lookup, the user's bound cards, the
 * supported banks and a process status. update merges a newer result into this one in place.
 * getInternalIndexByBankCardId then locates the process's selected card among the bound cards.
 * getCardBinInfo matches a looked-up card against the supported banks.
 */
package com.talrinor.wepay.kuang.bankcard;

import com.talrinor.wepay.common.ListUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class BankCardQueryResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	public BankCardInfo bankCardBinResDto;	
	public List<UserBindBankCard> userBindBankCardResDtoList;
	public List<SupportBankInfo> supportBankInfoResDtoList;
	public ProcessResult processResDto;
	
	public BankCardQueryResult()
	{
	}
	
	public void update( BankCardQueryResult data,boolean isBindCard )
	{
		// Both this result's and data's processResDto must be non-null here; its fields are copied
		// one by one into the existing object rather than replacing it, so holders of that object
		// see the new values.
		if( null != data )
		{
			supportBankInfoResDtoList = ListUtils.isEmpty(data.supportBankInfoResDtoList) ? supportBankInfoResDtoList : data.supportBankInfoResDtoList;
			processResDto.processCode = data.processResDto.processCode;
            processResDto.bankCardMessage = data.processResDto.bankCardMessage;
            processResDto.mobileMessage = data.processResDto.mobileMessage;
            processResDto.signFailMessage = data.processResDto.signFailMessage;
            processResDto.needInputBirthday = data.processResDto.needInputBirthday;
            processResDto.canUsePayPwd = data.processResDto.canUsePayPwd;
            processResDto.securityCardHolderIdCard = data.processResDto.securityCardHolderIdCard;
            processResDto.securityCardHolderName = data.processResDto.securityCardHolderName;
            // When binding a card, an empty new list keeps the previous bound cards; otherwise the
            // new list replaces them even if it is empty or null.
            if( isBindCard )
                userBindBankCardResDtoList = ListUtils.isEmpty(data.userBindBankCardResDtoList) ? userBindBankCardResDtoList : data.userBindBankCardResDtoList;
            else
                userBindBankCardResDtoList = data.userBindBankCardResDtoList;
            
			processResDto.bankCardId = data.processResDto.bankCardId;
		}
	}
	
	public int getInternalIndexByBankCardId()
	{
		// Gives the position of the bound card whose id equals processResDto.bankCardId, or -1
		// when the list is empty, the id is null or nothing matches; e.g. an id matching the third
		// card gives 2.
		if( !ListUtils.isEmpty(userBindBankCardResDtoList) && processResDto.bankCardId != null)
		{					
			for( int i = 0 ; i < userBindBankCardResDtoList.size() ; i++ )
			{
				if( userBindBankCardResDtoList.get(i).getBankCardIndex().equals( processResDto.bankCardId ) )
				{
					return i;
				}
			}
		}
		return -1;
	}
	
	public BankCardInfo getCardBinInfo(BankCardInfo bankCardInfo)
	{
		if( !ListUtils.isEmpty(supportBankInfoResDtoList) && null != bankCardInfo)
		{
			SupportBankInfo bank;
			for( Iterator<SupportBankInfo> it = supportBankInfoResDtoList.iterator() ; it.hasNext() ; )
			{
				bank = it.next();
				if( bank.bankCodeEn.equals( bankCardInfo.bankCodeEn ) )
				{
					// A bank with the same code is skipped if it does not support the card's type
					// as judged by BankCardType; the first bank passing both checks is attached to
					// the given card, and that same card is returned.
					if( ( bank.supportCredit && BankCardType.isCreditCard(bankCardInfo.bankCardType) ) || ( bank.supportDebit && BankCardType.isDebitCard(bankCardInfo.bankCardType) ) ) 
					{
						bankCardInfo.setBankInfo(bank);
						return bankCardInfo;
					}
				}
			}
		}
		return null;
	}	
	
}
