/*
 * Mutable holder of string settings plus two boolean flags, read and written only through plain
 * getters and setters with no validation or conversion. Fields left unset read as null, apart from
 * the four x-prefixed strings, which start empty, and the flags, which start false.
 */
package com.evletix.sdk;

public class FasterInfo {
	String tip;
	String SmsContent;
	String SpNumber;
	String mmid;
	String mmkey;
	String mmsign;
	String mmcode;
	String mmpro;
	String mmcount;
	String mmexdata;
	String payType;
	String needmt;
    String needcount;
    String smstype;
	String tipInfo;
	/**
	 * Defaults to false until setNeedShowTip is called.
	 */
	boolean needShowTip;

	public void setNeedShowTip(boolean needShowTip) {
		this.needShowTip = needShowTip;
	}
	/**
	 * These four start as empty strings, so their getters return "" rather than null until set.
	 */
	String xchargeSid="";
	String xchargeUrl1="";
	String xchargeUrl2="";
	String xPaycode="";

	public void setbSuccess(boolean bSuccess) {
		this.bSuccess = bSuccess;
	}

	/**
	 * Defaults to false, so isbSuccess reports failure until setbSuccess(true) is called.
	 */
	boolean bSuccess;






	/**
	 * Leaves every field at its default; values are filled in afterwards through the setters.
	 */
	public FasterInfo() {

	}

	public String getTip() {
		return tip;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public String getXChargeSid()
	{
		return xchargeSid;
	}

	public void setXChargeSid(String xchargeSid)
	{
		this.xchargeSid=xchargeSid;
	}

	public String getXChargeUrl1()
	{
		return xchargeUrl1;
	}

	public void setXChargeUrl1(String xchargeUrl1)
	{
		this.xchargeUrl1=xchargeUrl1;
	}

	public String getXChargeUrl2()
	{
		return xchargeUrl2;
	}

	public void setXChargeUrl2(String xchargeUrl2)
	{
		this.xchargeUrl2=xchargeUrl2;
	}

	/**
	 * Reads and writes the field xPaycode despite the different accessor name.
	 */
	public String getMMXPaycode()
	{
		return xPaycode;
	}

	public void setMMXPaycode(String xPayCode)
	{
		this.xPaycode=xPayCode;
	}

	public String getTipInfo() {
		return tipInfo;
	}

	public void setTipInfo(String tipInfo) {
		this.tipInfo = tipInfo;
	}
    
	public String getSpNumber() {
		return SpNumber;
	}
	public void setSpNumber(String spNumber) {
		SpNumber = spNumber;
	}
	public String getSmsContent() {
		return SmsContent;
	}
	public void setSmsContent(String smsContent) {
		SmsContent = smsContent;
	}
	public boolean isNeedShowTip() {
		return needShowTip;
	}
	public boolean isbSuccess() {
		return bSuccess;
	}
	public String getMmid() {
		return mmid;
	}
	public void setMmid(String mmid) {
		this.mmid = mmid;
	}
	public String getMmkey() {
		return mmkey;
	}
	public void setMmkey(String mmkey) {
		this.mmkey = mmkey;
	}

	public String getMmpro() {
		return mmpro;
	}
	public void setMmpro(String mmpro) {
		this.mmpro = mmpro;
	}
	public String getMmsign() {
		return mmsign;
	}
	public void setMmsign(String mmsign) {
		this.mmsign = mmsign;
	}
	
	public String getMmcode() {
		return mmcode;
	}
	public void setMmcode(String mmcode) {
		this.mmcode = mmcode;
	}
	/**
	 * The count is kept as a String; callers must parse it themselves.
	 */
	public String getMmcount() {
		return mmcount;
	}
	public void setMmcount(String mmcount) {
		this.mmcount = mmcount;
	}
	public String getMmexdata() {
		return mmexdata;
	}
	public void setMmexdata(String mmexdata) {
		this.mmexdata = mmexdata;
	}
	public String getPayType() {
		return payType;
	}
	public void setPayType(String payType) {
		this.payType = payType;
	}
	public String getNeedmt() {
		return needmt;
	}
	public void setNeedmt(String needmt) {
		this.needmt = needmt;
	}
	public String getNeedcount() {
		return needcount;
	}
	public void setNeedcount(String needcount) {
		this.needcount = needcount;
	}
	public String getSmstype() {
		return smstype;
	}
	public void setSmstype(String smstype) {
		this.smstype = smstype;
	}
	
}
