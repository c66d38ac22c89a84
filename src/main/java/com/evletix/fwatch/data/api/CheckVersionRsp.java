/*
 * Version-check reply carrying update tips, a download URL and a version number, with constants
 * for the none, optional and forced update modes. toString prints its own three fields first and
 * then appends BaseRsp's result and message.
 */
package com.evletix.fwatch.data.api;

/**
 * 检查新版本请求 返回消息体
 * 
 */
public class CheckVersionRsp extends BaseRsp {
	public static final int UPDATE_FORCE = 2;
	public static final int UPDATE_NONE = 0;
	public static final int UPDATE_OPTION = 1;
	private String update_tips;
	private String url;
	private int version;

	@Override
	public String getErrMsg() {
		return null;
	}

	public int getUpdateCmd() {
		return 0;
	}

	public String getUpdateTips() {
		return update_tips;
	}

	public String getUrl() {
		return url;
	}

	public int getVersion() {
		return version;
	}

	public void setUpdateTips(String update_tips) {
		this.update_tips = update_tips;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public String toString() {
		return "CheckVersionRsp{" + "update_tips='" + update_tips + '\''
				+ ", url='" + url + '\'' + ", version=" + version + "} "
				+ super.toString();
	}
}
