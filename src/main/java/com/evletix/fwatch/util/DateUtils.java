/*
 * Thin wrappers that create a SimpleDateFormat per call in the default locale, so each call builds
 * its own formatter.
 */
package com.evletix.fwatch.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 *
 */
public final class DateUtils {
    /**
     * 格式化日期
     * @param pattern 格式串
     * @param date 日期对象
     * @return String类型日期
     */
    public static String formatDate(String pattern, Object date){
    	// DateFormat.format(Object) accepts a Date or a Number of epoch milliseconds; any other
    	// type throws IllegalArgumentException.
    	SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
    	
    	return sdf.format(date);
    }
    
    public static Date parseDate(String pattern, String dateString){
    	Date date = null;
    	try {
			// A parse failure is printed and null is returned, so callers must check for null.
			date = new SimpleDateFormat(pattern, Locale.getDefault()).parse(dateString);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return date;
    }
}
