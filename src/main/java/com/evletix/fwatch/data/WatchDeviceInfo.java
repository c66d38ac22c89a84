/*
 * Bean describing a watch device and its wearer: maker, model, OS, version, capability, screen
 * size and type, RAM, free space, phone number, avatar link, nickname, sex and age. Each field has
 * a plain getter and setter, and the class is marked as an HttpParamModel for the litesuits http
 * library. The numeric fields are primitive ints, so an unset number reads as 0 rather than null.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public class WatchDeviceInfo implements HttpParamModel {

    private String company;
    /**
     * Primitive, so it is 0 until set. getFree_space still returns it boxed as an Integer, which
     * therefore can never be null.
     */
    private int free_space;
    private String head_url;
    private String model;
    // 手表用户ID
    private int watch_userid;
    private int version;
    private String  os;
    /**
     * Kept as a raw int, and nothing in this class reads its bits or checks its range.
     */
    private int capability;
    private int scrn_width;
    private int scrn_height;
    /**
     * Screen type is a String here, while WatchInfoRsp keeps its scrn_type as an Integer.
     */
    private String scrn_type;
    private int max_ram;
    private String mobile;

    /**
     * An int code that defaults to 0, and this class attaches no meaning to its values.
     */
    private int sex;

    // 年龄
    private int age;

    public int getAge() {
        return age;
    }

    public int getCapability() {
        return capability;
    }

    public String getCompany() {
        return company;
    }

    public Integer getFree_space() {
        return free_space;
    }

    public String getHead_url() {
        return head_url;
    }

    public int getMax_ram() {
        return max_ram;
    }

    public String getMobile() {
        return mobile;
    }

    public String getModel() {
        return model;
    }

    /**
     * Declared between the getters, but it is an ordinary field that starts as null like the other
     * strings.
     */
    private String nickname;

    public String getNickname() {
        return nickname;
    }

    public String getOs() {
        return os;
    }

    public int getScrn_height() {
        return scrn_height;
    }

    public String getScrn_type() {
        return scrn_type;
    }

    public int getScrn_width() {
        return scrn_width;
    }

    public int getSex() {
        return sex;
    }

    public int getVersion() {
        return version;
    }

    public int getWatch_userid() {
        return watch_userid;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setCapability(int capability) {
        this.capability = capability;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setFree_space(int free_space) {
        this.free_space = free_space;
    }

    public void setHead_url(String head_url) {
        this.head_url = head_url;
    }

    public void setMax_ram(int max_ram) {
        this.max_ram = max_ram;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public void setScrn_height(int scrn_height) {
        this.scrn_height = scrn_height;
    }

    public void setScrn_type(String scrn_type) {
        this.scrn_type = scrn_type;
    }

    public void setScrn_width(int scrn_width) {
        this.scrn_width = scrn_width;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setWatch_userid(int watch_userid) {
        this.watch_userid = watch_userid;
    }


}
