/*
 * Response built on BaseRsp that adds an error code, a power value and a free-space value. All
 * three are primitive ints that read 0 until set.
 */
package com.evletix.fwatch.data;

import com.evletix.fwatch.data.api.BaseRsp;

public class WatchPowerSpaceRsp extends BaseRsp {

	private int err_code;
	private int power;
	private int free_space;
	
	
	public int getErr_code() {
		return err_code;
	}
	public int getFree_space() {
		return free_space;
	}
	public int getPower() {
		return power;
	}
	
	public void setErr_code(int err_code) {
		this.err_code = err_code;
	}
	public void setFree_space(int free_space) {
		this.free_space = free_space;
	}
	public void setPower(int power) {
		this.power = power;
	}
	
}
