/*
 * Response built on BaseRsp that carries a list of app users bound to a watch. Each WatchAppInfo
 * entry describes one such user.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.fwatch.data.api.BaseRsp;

import java.util.ArrayList;

public class WatchBindAppListRsp extends BaseRsp {

	/**
	 * Null until setBindList runs, and getBindList returns this same list object, so changes made
	 * by a caller also appear in the response.
	 */
	private ArrayList<WatchAppInfo> bind_list;

    public ArrayList<WatchAppInfo> getBindList() {
        return bind_list;
    }

    public void setBindList(ArrayList<WatchAppInfo> list) {
        bind_list = list;
    }

    /**
     * Entry with app_mobile, app_userid, beizhu, head_url and nickname. Its fields are public, so
     * the accessors are not the only way in.
     */
    public static class WatchAppInfo implements HttpParamModel{
		public String app_mobile;
		/**
		 * Boxed, so it can be null, and unboxing it to int would then throw a
		 * NullPointerException.
		 */
		public Integer app_userid;
		public String beizhu;
		public String head_url;
		public String nickname;

		public String getApp_mobile() {
			return app_mobile;
		}

		public Integer getApp_userid() {
			return app_userid;
		}

		public String getBeizhu() {
			return beizhu;
		}

		public String getHead_url() {
			return head_url;
		}

		public String getNickname() {
			return nickname;
		}

		public void setApp_mobile(String app_mobile) {
			this.app_mobile = app_mobile;
		}

		public void setApp_userid(Integer app_userid) {
			this.app_userid = app_userid;
		}

		public void setBeizhu(String beizhu) {
			this.beizhu = beizhu;
		}

		public void setHead_url(String head_url) {
			this.head_url = head_url;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

	}

}
