/*
 * Final outer class that only holds WatchNeardl, which pairs a watch user id with a near-deadline
 * string.
 */
package com.evletix.fwatch.data;

import com.litesuits.http.request.param.HttpParamModel;

public final class  AppNeardl {
	
	public static class WatchNeardl implements HttpParamModel {
		private String near_deadline;
		/**
		 * Boxed, so getWatchUserId returns null when no id was set.
		 */
		private Integer watch_userid;

		public String getNear_deadline() {
			return near_deadline;
		}

		public Integer getWatchUserId() {
			return watch_userid;
		}

		public void setNear_deadline(String near_deadline) {
			this.near_deadline = near_deadline;
		}

		public void setWatch_userid(Integer watch_userid) {
			this.watch_userid = watch_userid;
		}

	}

}
