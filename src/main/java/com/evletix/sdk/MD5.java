/*
 * Hashing helpers built on MessageDigest MD5. getFileMd5 streams a file and returns uppercase hex,
 * or null on any failure. getStringMd5(String) returns lowercase hex, or "" on failure. The map
 * overload orders entries by key through sortMapByKey and concatenates only the values. It then
 * appends key and hashes the result, so the signature depends on key order but not on key names.
 */
package com.evletix.sdk;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MD5 {
	public static final String key="YOUR_MD5_KEY";
	/**
	 * 获取文件MD5
	 */
	public static String getFileMd5(String file) {
		String s = null;
		InputStream in = null;
		try {
			byte[] buffer = new byte[1024];
			int len;
			in = new FileInputStream(file);
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// read returns -1 at end of stream, which ends the loop; only the len bytes actually
			// read are fed to the digest.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			in.close();
			byte[] disgestByte = digest.digest();
			s = toHexString(disgestByte);

		} catch (Exception e) {

		} finally {
			// Closing an already closed FileInputStream has no effect, so this second close is
			// harmless after a normal run.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return s;
	}

	/**
	 * 取字符串开头的数字，没有则为0
	 */
	private static int getInt(String in) {
		int bRet = 0;
		try {
			// Only digits at the very start count: "12ab" gives 12 and "ab12" gives 0. A run too
			// large for int makes valueOf throw, which is caught, leaving 0.
			Matcher matcher = Pattern.compile("^\\d+").matcher(in);
			if (matcher.find()) {
				bRet = Integer.valueOf(matcher.group());
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return bRet;
	}
	/**
	 * 获取字符串md5
	 */
	public static String getStringMd5(String str) {
		String s = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] bytes = md5.digest(str.getBytes("utf-8"));
			StringBuffer stringbuffer = new StringBuffer();
			for (byte byt : bytes) {
				// OR-ing 0x100 forces three hex digits, and substring(1, 3) keeps the last two,
				// preserving a leading zero: byte 0x0a becomes "10a" and then "0a".
				stringbuffer.append(Integer.toHexString(byt & 0xFF | 0x100)
						.substring(1, 3));
			}
			s = stringbuffer.toString();
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * 按键名排序生成签名
	 */
	public static String getStringMd5(Map<String, String> map) {
		// The map must be non-empty, since sortMapByKey returns null for empty input and the loop
		// below reads from the result.
		Map<String, String> sortMap = sortMapByKey(map);
		StringBuffer sBuffer = new StringBuffer();
		for (Map.Entry<String, String> entry : sortMap.entrySet()) {
			sBuffer.append(entry.getValue());
			System.out.println("key= " + entry.getKey() + " and value= "
					+ entry.getValue());
		}
		String str = sBuffer.toString();
		Log.d("CaiWenApp", str);
		str += key;
		str = getStringMd5(str);
		Log.d("CaiWenApp", "getStringMd5 then str = " + str);
		return str;
	}

	/**
	 * 使用 Map按key进行排序
	 */
	public static Map<String, String> sortMapByKey(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return null;
		}

		Map<String, String> sortMap = new TreeMap<String, String>(
				new Comparator<String>() {
					@Override
					public int compare(String key1, String key2) {
						int intKey1 = 0, intKey2 = 0;
						try {
							intKey1 = getInt(key1);
							intKey2 = getInt(key2);
						} catch (Exception e) {

						}
						// Keys order first by their leading number, then lexically. For example,
						// "2a" sorts before "10b" because 2 minus 10 is negative, while "appid"
						// and "fee" both score 0 and fall back to compareTo.
						return intKey1 != intKey2 ? intKey1 - intKey2 : key1.compareTo(key2);
					}
				});

		sortMap.putAll(map);
		return sortMap;
	}

	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Emits two uppercase digits per byte, high nibble first, so byte 0xAB becomes "AB".
	 */
	private static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}
}
