package com.evletix.sdk;

import android.content.Context;

public class SDKInfo {
	public SDKInfo(Context context) {
	}

	private String amount;
	private String userAccount;
	private String appkey;
	private String channelId;
	private String productId;
	private String cpId;
	private String orderPayType;
	private String productName;
	private String attachInfo;
	private String notify;
	private int apptype = 0;
	private String orderAmount;
	private String orderCode;
	private String payTip;
	private String sdkId;
	private String sdkVersion;
	private String os;
	private String unablePay;
	private String model;
	private String netType;
	private String nickName;
	private String faster;
	private String expand;
	private String sid;
	private String imei;
	private String imsi;
	private String smsCenter;
	private String iccid;

	/**
	 * 获取imei
	 * 
	 * @return
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * 设置imei;
	 * 
	 * @param imei
	 */
	public void setImei(String imei) {
		this.imei = imei;
	}

	/**
	 * 获取imsi
	 * 
	 * @return
	 */
	public String getImsi() {
		return imsi;
	}

	/**
	 * 设置imsi
	 * 
	 * @param imsi
	 */
	public void setImsi(String imsi) {
		this.imsi = imsi;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getUserAccount() {
		return userAccount;
	}

	public void setUserAccount(String userAccount) {
		this.userAccount = userAccount;
	}

	/**
	 * 获取应用appkey
	 * 
	 * @return
	 */
	public String getAppkey() {
		return appkey;
	}

	/**
	 * 设置应用appkey
	 * 
	 * @param appkey
	 */
	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}

	/**
	 * 获取应用信道id
	 * 
	 * @return
	 */
	public String getChannelId() {
		return channelId;
	}

	/**
	 * 设置应用信道id
	 * 
	 * @param channelId
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * 获取应用购买商品id
	 * 
	 * @return
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * 设置购买商品id
	 * 
	 * @param productId
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * 获取应用CP编号
	 * 
	 * @return
	 */
	public String getCpId() {
		return cpId;
	}

	/**
	 * 设置应用CP编号
	 * 
	 * @param cpId
	 */
	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	/**
	 * 获取应用支付类型
	 * 
	 * @return
	 */
	public String getOrderPayType() {
		return orderPayType;
	}

	/**
	 * 设置支付选择方式
	 * 
	 * @param orderPayType
	 */
	public void setOrderPayType(String orderPayType) {
		this.orderPayType = orderPayType;
	}

	/**
	 * 获取应用计费类型名称
	 * 
	 * @return
	 */
	public String getProductName() {
		return productName;
	}

	/**
	 * 设置应用计费类型名称
	 * 
	 * @param productName
	 */
	public void setProductName(String productName) {
		this.productName = productName;
	}

	/**
	 * 获取附加信息
	 * 
	 * @return
	 */
	public String getAttachInfo() {
		return attachInfo;
	}

	/**
	 * 设置附加信息
	 * 
	 * @param attachInfo
	 */
	public void setAttachInfo(String attachInfo) {
		this.attachInfo = attachInfo;
	}

	/**
	 * 获取通知地址
	 * 
	 * @return
	 */
	public String getNotify() {
		return notify;
	}

	/**
	 * 设置通知地址
	 * 
	 * @param notify
	 */
	public void setNotify(String notify) {
		this.notify = notify;
	}

	/**
	 * 获取计费请求地址的数据格式
	 * 
	 * @return
	 */
	public int getAppType() {
		return apptype;
	}

	/**
	 * 设置计费请求地址的数据格式
	 * 
	 * @param apptype
	 */
	public void setAppType(int apptype) {
		this.apptype = apptype;
	}

	/**
	 * 获取计费类别
	 * 
	 * @return
	 */
	public String getOrderAmount() {
		return orderAmount;
	}

	/**
	 * 设置计费类别
	 * 
	 * @param orderAmount
	 */
	public void setOrderAmount(String orderAmount) {
		this.orderAmount = orderAmount;
	}

	/**
	 * 获取订单号
	 * 
	 * @return
	 */
	public String getOrderCode() {
		return orderCode;
	}

	/**
	 * 设置订单号
	 * 
	 * @param orderCode
	 */
	public void setOrderCode(String orderCode) {
		this.orderCode = orderCode;
	}

	/**
	 * 获取提示信息
	 * 
	 * @return
	 */
	public String getPayTip() {
		return payTip;
	}

	/**
	 * 设置提示信息
	 * 
	 * @param payTip
	 */
	public void setPayTip(String payTip) {
		this.payTip = payTip;
	}

	/**
	 * 设置SDK ID
	 * 
	 * @param sdkId
	 */
	public void setSdkId(String sdkId) {
		this.sdkId = sdkId;
	}

	/**
	 * 获取SDK Id
	 * 
	 * @return
	 */
	public String getSdkId() {
		return sdkId;
	}

	/**
	 * 设置SDK版本号
	 * 
	 * @param sdkVersion
	 */
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * 获取SDK版本号
	 * 
	 * @return
	 */
	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * 设置用户手机系统版本
	 * 
	 * @param os
	 */
	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * 获取用户手机系统版本
	 * 
	 * @return
	 */
	public String getOs() {
		return os;
	}

	/**
	 * 设置不可计费提示信息
	 * 
	 * @param unablePay
	 */
	public void setUnablePay(String unablePay) {
		this.unablePay = unablePay;
	}

	/**
	 * 获取不可计费提示信息
	 * 
	 * @return
	 */
	public String getUnablePay() {
		return unablePay;
	}

	/**
	 * 设置手机品牌型号
	 * 
	 * @param model
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * 获取手机品牌型号
	 * 
	 * @return
	 */
	public String getModel() {
		return model;
	}

	/**
	 * 设置用户网络类型
	 * 
	 * @param netType
	 */
	public void setNetType(String netType) {
		this.netType = netType;
	}

	/**
	 * 获取用户网络类型
	 * 
	 * @return
	 */
	public String getNetType() {
		return netType;
	}

	/**
	 * 获取玩家昵称
	 * 
	 * @return
	 */
	public String getNickName() {
		return nickName;
	}

	/**
	 * 设置玩家昵称
	 * 
	 * @param nickName
	 */
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	/**
	 * 设置对接玩家请求时缓存计费基本信息回调标志位
	 * 
	 * @param faster
	 */
	public void setFaster(String faster) {
		this.faster = faster;
	}

	/**
	 * 获取对接玩家请求时缓存计费基本信息回调标志位
	 * 
	 * @return
	 */
	public String getFaster() {
		return faster;
	}

	/**
	 * 设置SDK扩展字段
	 * 
	 * @param expand
	 */
	public void setExpand(String expand) {
		this.expand = expand;
	}

	/**
	 * 获取SDK扩展字段
	 * 
	 * @return
	 */
	public String getExpand() {
		return expand;
	}

	/**
	 * 游戏id
	 * 
	 * @param sid
	 */
	public void setSid(String sid) {
		this.sid = sid;
	}

	/**
	 * 游戏id
	 * 
	 * @return
	 */
	public String getSid() {
		return sid;
	}

	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public String getSmsCenter() {
		return smsCenter;
	}

	public void setSmsCenter(String smsCenter) {
		this.smsCenter = smsCenter;
	}

}
