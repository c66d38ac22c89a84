/*
 * Full watch profile built on BaseRsp: hardware details, wearer details, power, step count, online
 * state and naming. Most fields are boxed, so any of them may be null when unset. The display name
 * is derived in layers: getShowName tries markName first, then getName, and getName itself falls
 * back to the numeric watch user id. getStrFree_space turns the raw free_space count into a short
 * KB, MB or GB label.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;
import com.evletix.fwatch.util.CommonUtils2;

public class WatchInfoRsp extends BaseRsp {

	private Integer age;
	private Integer alert;
	private Integer capability;
	private String company;
	private Integer free_space;
	private String head_url;
	private Integer max_ram;
	private String model;
	
	private String markName;
	
	private String name;
	
	private String os;
	private Integer power;
	private Integer scrn_height;

	private Integer scrn_type;
	private Integer scrn_width;
	private Integer sex;
	private Integer stature;
	private Integer step;
	private Integer version;
	
	/**
	 * Boxed and possibly null, and isOnline returns it as is, so a caller testing it directly as a
	 * boolean can get a NullPointerException.
	 */
	private Boolean online; 
	private String watch_mobile;
	
	// 手表用户ID
	private Integer watch_userid;
	private Integer weight;

	public WatchInfoRsp() {
	}
	
	/**
	 * Seeds name with the id's decimal text, so 42 gives name "42". A null id throws a
	 * NullPointerException at toString.
	 */
	public WatchInfoRsp(Integer watch_userid) {
		this.watch_userid = watch_userid;
		this.name = watch_userid.toString();
	}

	public Integer getAge() {
		return age;
	}

	public Integer getAlert() {
		return alert;
	}

	public Integer getCapability() {
		return capability;
	}

	public String getCompany() {
		return company;
	}

	public Integer getFree_space() {
		return free_space;
	}

	public String getHeadUrl() {
		return head_url;
	}

	public String getMarkName() {
		return markName;
	}

	public Integer getMax_ram() {
		return max_ram;
	}

	public String getModel() {
		return model;
	}

	/**
	 * Uses name unless CommonUtils2.isNullOrEmpty flags it. Otherwise Integer.toString unboxes
	 * watch_userid, which throws when the id is null.
	 */
	public String getName() {
		return CommonUtils2.isNullOrEmpty(name) ? Integer
				.toString(watch_userid) : name;
	}

	public String getOs() {
		return os;
	}

	public Integer getPower() {
		return power;
	}

	public Integer getScrn_height() {
		return scrn_height;
	}

	public Integer getScrn_type() {
		return scrn_type;
	}

	public Integer getScrn_width() {
		return scrn_width;
	}

	public Integer getSex() {
		return sex;
	}

	/**
	 * Tries markName first, then getName. For example, markName "" with name null and id 7 yields
	 * "7" through getName's fallback.
	 */
	public String getShowName() {
		String showName = getMarkName();
		if (CommonUtils2.isNullOrEmpty(showName)) {
			showName = getName();
			if (CommonUtils2.isNullOrEmpty(showName)) {
				showName = getUserId() + "";
			}
		}
		return showName;
	}

	public Integer getStature() {
		return stature;
	}

	public Integer getStep() {
		return step;
	}

	/**
	 * Returns null when free_space is null. The value is treated as bytes and cut down with
	 * integer division, so 500000 gives 488 and "488KB", and 5000000 gives 4882 KB, then 4, so
	 * "4MB".
	 */
	public String getStrFree_space() {
		String str = null;
		if (free_space != null) {
			long temp = free_space / 1024; // KB

			// A negative free_space also falls into this branch and prints as negative KB.
			if (temp < 1024) { // KB
				str = String.valueOf(temp) + "KB";
			} else if (temp / 1024 < 1024) { // MB
				str = String.valueOf(temp / 1024) + "MB";
			} else {
				// With 2000000000 bytes, temp is 1953125 KB, and 1953125/1048576 ≈ 1.86 prints as
				// "1.9GB". String.format uses the default locale, so the decimal separator can be
				// a comma.
				str = String.format("%.1f", (double) (temp / 1024.0 / 1024))
						+ "GB";
			}
		}
		return str;
	}

	public Integer getUserId() {
		return watch_userid;
	}

	public Integer getVersion() {
		return version;
	}

	public String getWatchMobile() {
		return watch_mobile;
	}

	public Integer getWeight() {
		return weight;
	}

    public Boolean isOnline() {
        return online;
    }

    public void setAge(Integer age) {
		this.age = age;
	}

	public void setAlert(Integer alert) {
		this.alert = alert;
	}

	/**
	 * Takes a primitive int, so this setter cannot clear the boxed field back to null.
	 * setScrn_type and setVersion behave the same way.
	 */
	public void setCapability(int capability) {
		this.capability = capability;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setFree_space(Integer free_space) {
		this.free_space = free_space;
	}

	public void setHeadUrl(String head_url) {
		this.head_url = head_url;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	public void setMax_ram(Integer max_ram) {
		this.max_ram = max_ram;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setName(String name) {
		this.name = name;
	}

    public void setOnline(Boolean online) {
        this.online = online;
    }

    public void setOs(String os) {
		this.os = os;
	}

	public void setPower(Integer power) {
		this.power = power;
	}

	public void setScrn_height(Integer scrn_height) {
		this.scrn_height = scrn_height;
	}

	public void setScrn_type(int scrn_type) {
		this.scrn_type = scrn_type;
	}

	public void setScrn_width(Integer scrn_width) {
		this.scrn_width = scrn_width;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	public void setStature(Integer stature) {
		this.stature = stature;
	}

	public void setStep(Integer step) {
		this.step = step;
	}

	public void setUserId(Integer watch_userid) {
		this.watch_userid = watch_userid;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setWatchMobile(String watch_mobile) {
		this.watch_mobile = watch_mobile;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

}
