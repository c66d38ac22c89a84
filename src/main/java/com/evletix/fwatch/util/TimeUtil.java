/*
 * Formats the current time and parses time strings with one fixed pattern, delegating both to
 * DateUtils.
 */
package com.evletix.fwatch.util;

import java.util.Date;

/**
 * 时间字符串工具，格式与定位点时间相同（yyyy-MM-dd HH:mm:ss），按字符串比较即按时间先后
 */
public final class TimeUtil {

	/**
	 * Both methods share this pattern, so any string getNowString produces can be parsed back.
	 */
	private static final String PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 当前时间字符串
	 */
	public static String getNowString() {
		return DateUtils.formatDate(PATTERN, new Date());
	}

	/**
	 * 解析时间字符串，格式不符时返回null
	 */
	public static Date parseDate(String time) {
		return DateUtils.parseDate(PATTERN, time);
	}
}
