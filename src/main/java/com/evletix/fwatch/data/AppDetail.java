/*
 * Holds one app's detail record: its id, name, icon, description, developer, rating, charge mode,
 * download count, screenshot lists, and nested watch, phone and MiGu info objects, with path, fee,
 * itemId and show_type kept alongside them. The class only stores values and returns them through
 * getters and setters. The one derived value is getAppIdInt, which turns the string id into an
 * int. The constant groups name the values used for app_type, charge and button_type, and
 * PlayerProperty carries a single item id.
 */
package com.evletix.fwatch.data;

import android.text.TextUtils;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class AppDetail  implements HttpParamModel {

	public static final int APP_TYPE_MUSIC = 1; // 音乐
	public static final int APP_TYPE_BOOK = 2; // 讲故事
	public static final int APP_TYPE_CARD = 3;
	public static final int APP_TYPE_BOOK_PORTRAIT= 7; // 图书竖屏类型
	

	/**
	 * Values for charge. The numeric order differs from the declaration order: free is 0, buy is 1
	 * and monthly is 2.
	 */
	public static final int CHARGE_BUY = 1; // 付费
	public static final int CHARGE_MONTH = 2; // 包月
	public static final int CHARGE_FREE = 0; // 免费

	/**
	 * Values for button_type, which run from 0 to 4, while the field comment on button_type lists
	 * only 0 to 2.
	 */
	public static final int BUTTONTYPE_UPDATE = 0; // 更新
	public static final int BUTTONTYPE_REBUY = 1; // 购买
	public static final int BUTTONTYPE_INSTALLED = 2; // 已安装
	public static final int BUTTONTYPE_WUPDATE = 3; // 可更新（非wi-fi状态）
	public static final int BUTTONTYPE_WINSTALL = 4; // 可安装（非wi-fi状态）

	private String app_id;
	private String app_name;
	private String icon_url;
	private String desc;
	private String developer;
	private String type;
	private int app_type;
	
	private int button_type; // 0 update 按钮 1 re-buy 按钮 2 installed 按钮

	/**
	 * Stored as a float, but setMark only accepts an int, so any rating set through it is a whole
	 * number.
	 */
	private float mark;
	private int charge; // 1 购买 0免费 2 包月
	private String support_sdk;
	
	private int download_count;
	private ArrayList<String> smartshot; // 手机截图
	private ArrayList<String> watchshot; // app截图
	private AppWatchInfo watchinfo;
	private AppSmartInfo smartinfo;


	private AppMiGuInfo miguinfo;

	/**
	 * Static nested holder for one integer item id, so it can be created without an AppDetail
	 * instance.
	 */
	public static class PlayerProperty implements HttpParamModel {
		public int getItem_id() {
			return item_id;
		}

		public void setItem_id(int item_id) {
			this.item_id = item_id;
		}

		private int item_id;

	}

	private PlayerProperty player_property;

	/* External Information */
	private Boolean isExist;
	private String path;
	private int fee;
	private String itemId;
	/**
	 * Primitive int, so getShowType never returns null and reads 0 until set.
	 */
	private int show_type;

	public String getAppId() {
		return app_id;
	}

	/**
	 * Derives an int from app_id through String.hashCode and returns 0 when app_id is null or
	 * empty. The mapping is not one-to-one: distinct ids can share a hash ("Aa" and "BB" both give
	 * 2112), and a non-empty id can also give 0 or a negative number.
	 */
	public int getAppIdInt() {
		int id = 0;
		if(!TextUtils.isEmpty(app_id)) {
			app_id.hashCode();
			id = app_id.hashCode();
		}
		
		return id;
	}

	public String getAppName() {
		return app_name;
	}

	public int getAppType() {
		return app_type;
	}

	public int getButtonType() {
		return button_type;
	}

	public int getCharge() {
		return charge;
	}

	public String getDescription() {
		return desc;
	}

	public String getDeveloper() {
		return developer;
	}

	/**
	 * Boxes the primitive count, so the result is never null and is 0 until set.
	 */
	public Integer getDownloadCount() {
		return download_count;
	}
	
	public int getFee() {
		return fee;
	}

	public String getIconUrl() {
		return icon_url;
	}

	public String getItemId() {
		return itemId;
	}

	public float getMark() {
		return mark;
	}

	public AppMiGuInfo getMiguInfo() {
		return miguinfo;
	}
	
    public String getPath() {
		return path;
	}
    
	public PlayerProperty getPlayerProperty() {
		return player_property;
	}

    public Integer getShowType() {
    	return show_type;
    }
    
	public AppSmartInfo getSmartInfo() {
		return smartinfo;
	}

	public ArrayList<String> getSmartShot() {
		return smartshot;
	}

	public String getSupportSdk() {
		return support_sdk;
	}

	public String getType() {
		return type;
	}

	public AppWatchInfo getWatchInfo() {
		return watchinfo;
	}

	public ArrayList<String> getWatchShot() {
		return watchshot;
	}

	/**
	 * Returns the boxed flag as stored, which is null until setExist is called, so unboxing it
	 * directly can throw.
	 */
	public Boolean isExist() {
		return isExist;
	}

	public void setAppId(String app_id) {
		this.app_id = app_id;
	}

	public void setAppName(String app_name) {
		this.app_name = app_name;
	}

	public void setAppType(int app_type) {
		this.app_type = app_type;
	}

	public void setButtonType(int button_type) {
		this.button_type = button_type;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}

	public void setDescription(String description) {
		this.desc = description;
	}

	public void setDeveloper(String developer) {
		this.developer = developer;
	}

	public void setDownloadCount(int download_count) {
		this.download_count = download_count;
	}

	public void setExist(Boolean isExist) {
		this.isExist = isExist;
	}

	public void setFee(int fee) {
		this.fee = fee;
	}

	public void setIconUrl(String icon_url) {
		this.icon_url = icon_url;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * The int grade widens to the float mark, so no fractional rating can be set here.
	 */
	public void setMark(int grade) {
		this.mark = grade;
	}

	public void setMiguInfo(AppMiGuInfo miguinfo) {
		this.miguinfo = miguinfo;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPlayerProperty(PlayerProperty player_property) {
		this.player_property = player_property;
	}

    /**
     * Unboxes showType into the int field, so passing null throws NullPointerException.
     */
    public void setShowType(Integer showType){
    	this.show_type = showType;
    }
    
	public void setSmartInfo(AppSmartInfo smartinfo) {
		this.smartinfo = smartinfo;
	}

	public void setSmartShot(ArrayList<String> smartshot) {
		this.smartshot = smartshot;
	}

	public void setSupportSdk(String support_sdk) {
		this.support_sdk = support_sdk;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public void setWatchInfo(AppWatchInfo watchinfo) {
		this.watchinfo = watchinfo;
	}

	public void setWatchShot(ArrayList<String> watchshot) {
		this.watchshot = watchshot;
	}

}
