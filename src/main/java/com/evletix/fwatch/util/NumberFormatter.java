/*
 * Turns counts and byte sizes into short display strings, rounding half-up through BigDecimal;
 * null gives "null" and any exception gives "formatError".
 */
package com.evletix.fwatch.util;

import java.math.BigDecimal;

public final class NumberFormatter {
    /**
     * 数字格式化显示
     */
    public static String formatCount(Integer data) {
        if (data == null) {
            return "null";
        }
        try {
            String tempResult = String.valueOf(data);
            String unit = "万";
            String unitOne = "千万";
            String unitTwo = "亿";
            // Strictly above 10000, so 10000 stays "10000"; 123456 becomes 12.3456f, rounded to
            // "12.35万". Larger values overwrite the result again: above 10000000 divide by 10^7
            // for 千万, above 100000000 by 10^8 for 亿.
            if (data > 10000) {

                float f = data.intValue() / 10000f;

                // Going through String.valueOf(f) rounds the float's shortest decimal form;
                // rounding mode 4 is ROUND_HALF_UP.
                BigDecimal numberDecimal = new BigDecimal(String.valueOf(f));
                tempResult = numberDecimal.setScale(2, 4).toString() + unit;
                if (data > 10000000) {

                    f = data.intValue() / 10000000f;

                    numberDecimal = new BigDecimal(String.valueOf(f));
                    tempResult = numberDecimal.setScale(2, 4).toString() + unitOne;
                    if (data > 100000000) {
                        f = data.intValue() / 100000000f;

                        numberDecimal = new BigDecimal(String.valueOf(f));
                        tempResult = numberDecimal.setScale(2, 4).toString() + unitTwo;
                    }
                }
            }
            return tempResult;
        } catch (Exception e) {
        }
        return "formatError";

    }
    
    public static String formatSize(Integer data) {
		if (data == null) {
			return "null";
		}
		try {
			String tempResult = data + "B";
			String unit = "KB";
			String unitOne = "MB";
			// 1024 stays "1024B"; 1536 gives 1.5 and "1.5KB"; above 1048576 the value is divided
			// again into MB with one decimal.
			if (data > 1024) {

				float f = data.intValue() / 1024f;

				BigDecimal numberDecimal = new BigDecimal(String.valueOf(f));
				tempResult = numberDecimal.setScale(1, 4).toString() + unit;
				if (data > 1048576) {

					f = data.intValue() / 1048576f;

					numberDecimal = new BigDecimal(String.valueOf(f));
					tempResult = numberDecimal.setScale(1, 4).toString() + unitOne;
				}
			}
			return tempResult;
		} catch (Exception e) {
		}
		return "formatError";

	}
}
