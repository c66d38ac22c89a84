/*
 * Holds the watch-side data of an app: capability, company, screen type, a monthly deadline string
 * and flag, and a list of Reso entries. Each Reso gives a RAM minimum, width and height bounds, a
 * package size, a version and update tips. getMaxAppSize and getMaxVersion scan that list and
 * return the largest size and the largest version found.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;

public class AppWatchInfo  implements HttpParamModel {
	private int capability;
	private String company;
	private String month_deadline;
	/**
	 * Primitive boolean, so it reads false until set, unlike the Boolean of the same name in
	 * AppSmartInfo.
	 */
	private boolean near_deadline;
	private int scrn_type;
	private ArrayList<Reso> reso;

	/**
	 * Non-static inner class, so each Reso is tied to an enclosing AppWatchInfo and must be
	 * created through one, as in outer.new Reso().
	 */
	public class Reso  implements HttpParamModel {
		private int min_ram;
		private int minw;
		private int maxw;
		private int minh;
		private int maxh;
		private int app_size;
		private int version;
		private String update_tips;

		public Integer getApp_size() {
			return app_size;
		}

		public int getMaxh() {
			return maxh;
		}

		public int getMaxw() {
			return maxw;
		}

		public int getMin_ram() {
			return min_ram;
		}

		public int getMinh() {
			return minh;
		}

		public int getMinw() {
			return minw;
		}

		public String getUpdate_tips() {
			return update_tips;
		}

		public int getVersion() {
			return version;
		}

		public void setApp_size(int app_size) {
			this.app_size = app_size;
		}

		public void setMaxh(int maxh) {
			this.maxh = maxh;
		}

		public void setMaxw(int maxw) {
			this.maxw = maxw;
		}

		public void setMin_ram(int min_ram) {
			this.min_ram = min_ram;
		}

		public void setMinh(int minh) {
			this.minh = minh;
		}

		public void setMinw(int minw) {
			this.minw = minw;
		}

		public void setUpdate_tips(String update_tips) {
			this.update_tips = update_tips;
		}

		public void setVersion(int version) {
			this.version = version;
		}
	}

	public int getCapability() {
		return capability;
	}

	public String getCompany() {
		return company;
	}

	/**
	 * Returns the largest app_size across reso, starting from 0. For sizes 120, 300 and 250 it
	 * returns 300. A null or empty list, or one holding only values at or below 0, gives 0.
	 */
	public Integer getMaxAppSize() {
		Integer app_size = 0;
		if (this.reso != null) {
			for (int i = 0; i < reso.size(); i++) {
				if (app_size < reso.get(i).getApp_size()) {
					app_size = reso.get(i).getApp_size();
				}
			}
		}
		return app_size;
	}

	/**
	 * Uses the same scan as getMaxAppSize, applied to version. Versions 3, 5 and 4 give 5, and no
	 * entries give 0.
	 */
	public int getMaxVersion() {
		int version = 0;
		if (reso != null) {
			for (int i = 0; i < reso.size(); i++) {
				if (version < reso.get(i).getVersion()) {
					version = reso.get(i).getVersion();
				}
			}
		}
		return version;
	}

	public String getMonth_deadline() {
		
		return month_deadline;
	}

	public ArrayList<Reso> getReso() {
		return reso;
	}

	public int getScrn_type() {
		return scrn_type;
	}

	public boolean isNear_deadline() {
		return near_deadline;
	}

	public void setCapability(int capability) {
		this.capability = capability;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setMonth_deadline(String month_deadline) {
		this.month_deadline = month_deadline;
	}

	public void setNear_deadline(boolean near_deadline) {
		this.near_deadline = near_deadline;
	}

	public void setReso(ArrayList<Reso> reso) {
		this.reso = reso;
	}

	public void setScrn_type(int scrn_type) {
		this.scrn_type = scrn_type;
	}

}
