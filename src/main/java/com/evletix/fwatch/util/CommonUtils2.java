/*
 * Small string helpers: hex encoding of byte arrays and a null-or-empty check that also rejects
 * the literal text null.
 */
package com.evletix.fwatch.util;

public final class CommonUtils2 {

	/**
	 * byte数组转16进制字符串
	 * 
	 * @param bytes
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] cs = "0123456789ABCDEF".toCharArray();
		StringBuilder hexString = new StringBuilder("");
		for (int i = 0; i < bytes.length; i++) {
			// The mask keeps the high four bits before the shift, so negative bytes stay in range
			// 0..15; for example byte -1 (0xFF) gives index 15 twice, written as "FF".
			hexString.append(cs[((bytes[i]) & 0xF0) >> 4]);
			hexString.append(cs[(bytes[i]) & 0xF]);
		}

		return hexString.toString();
	}

	/**
	 * 判断字符串是否为null、""或"null"/"NULL"
	 * @param str
	 */
	public static boolean isNullOrEmpty(String str) {
		// Only the exact spellings "null" and "NULL" count; "Null" is treated as a real value.
		return str == null || "".equals(str) || "null".equals(str) || "NULL".equals(str);
	}
}
