/*
 * Date arithmetic on strings: day of week and whole-day distance between two yyyy-MM-dd values,
 * and lists of the last seven days in three formats. The list methods step a Calendar set to GMT+8
 * back one day at a time, but each SimpleDateFormat formats in the device's default zone.
 */
package com.evletix.fwatch.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public final class DateCalcUtils {

	/**
	 * 根据日期，计算是星期几
	 * 
	 * @param date
	 */
	public static int getDayOfWeek(String date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing with a ParsePosition returns null instead of throwing when the text does not
		// match.
		Date mDate = format.parse(date, new ParsePosition(0));
		Calendar c = Calendar.getInstance();
		c.setTime(mDate);
		// Calendar numbers days from 1 for Sunday through 7 for Saturday.
		return c.get(Calendar.DAY_OF_WEEK);
	}

	/**
	 * 计算两个日期之间相差的天数
	 * 
	 * @param minDateStr
	 *            较小的时间
	 * @param maxDateStr
	 *            较大的时间
	 * @return 相差天数
	 */
	public static long daysBetween(String minDateStr, String maxDateStr) {
		long betweenDays = 0;

		// Null, empty or unparseable input returns 0 rather than throwing.
		if (minDateStr == null || minDateStr.equals("")) {
			return betweenDays;
		}
		if (maxDateStr == null || maxDateStr.equals("")) {
			return betweenDays;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date minDate = null;
		Date maxDate = null;
		try {
			minDate = sdf.parse(minDateStr);
			maxDate = sdf.parse(maxDateStr);
		} catch (Exception e) {
			return betweenDays;
		}

		// 转换毫秒数，计算天数差
		betweenDays = Math.abs((minDate.getTime() - maxDate.getTime())
				/ (1000 * 60 * 60 * 24));

		return betweenDays;
	}
	
	/**
	 * Returns seven yyyyMMdd strings, today first, then each earlier day down to six days ago.
	 */
	public static List<String> getRecentDates() {
		List<String> tagList = new ArrayList<String>();
		Calendar calendar = null;
		// 默认使用中国时间 +8
		calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
		tagList.add(df.format(calendar.getTime()));
		for (int i = 0; i < 6; i++) {
			calendar.add(Calendar.DATE, -1);
			tagList.add(df.format(calendar.getTime()));
		}
		return tagList;
	}
	
	/**
	 * Same seven-day walk as getRecentDates, formatted as MM/dd with no year.
	 */
	public static List<String> getRecentDatesSlash() {
		List<String> tagList = new ArrayList<String>();
		Calendar calendar = null;
		// 默认使用中国时间 +8
		calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		SimpleDateFormat df = new SimpleDateFormat("MM/dd");
		tagList.add(df.format(calendar.getTime()));
		for (int i = 0; i < 6; i++) {
			calendar.add(Calendar.DATE, -1);
			tagList.add(df.format(calendar.getTime()));
		}
		return tagList;
	}
	/**
	 * Same seven-day walk, formatted as yyyy-MM-dd to match the input of daysBetween.
	 */
	public static List<String> getRecentDatesDashed() {
		List<String> tagList = new ArrayList<String>();
		Calendar calendar = null;
		// 默认使用中国时间 +8
		calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		tagList.add(df.format(calendar.getTime()));
		for (int i = 0; i < 6; i++) {
			calendar.add(Calendar.DATE, -1);
			tagList.add(df.format(calendar.getTime()));
		}
		return tagList;
	}
}
