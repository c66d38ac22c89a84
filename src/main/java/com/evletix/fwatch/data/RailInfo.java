package com.evletix.fwatch.data;

public final class RailInfo {

	public String railId;
	public String railName;
	public Double lat;
	public Double lng;
	public Integer watchUserId;
	public Integer appUserId;
	public String radius;
	public String address;

	public final String getAddress() {
		return address == null ? "" : address;
	}

	/**
	 * Never returns null. A missing railName yields an empty string.
	 */
	public final String getRailName() {
		return railName == null ? "" : railName;
	}

	/**
	 * Never returns null. A missing radius yields "1000" (meters).
	 */
	public final String getRadius() {
		return radius == null ? "1000" : radius;
	}
}
