/*
 * Wi-Fi request for a watch user with an action type, an SSID and a password; wifi_pwd is stored
 * in the field pwd, and no getters are declared.
 */
package com.evletix.fwatch.data.api;

public class SetWifiReq extends BaseReq {
	public SetWifiReq(String mobile, int app_userid, String token, Integer watch_userid, Integer action_type, String ssid, String wifi_pwd) {
		super(mobile, app_userid, token);
		this.watch_userid = watch_userid;
		this.action_type = action_type;
		this.ssid = ssid;
		this.pwd = wifi_pwd;
	}

    private Integer watch_userid;
    private Integer action_type;
    private String ssid;
    private String pwd;

}
