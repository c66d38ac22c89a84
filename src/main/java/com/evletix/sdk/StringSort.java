/*
 * Builds a request signature from parameter values.
 */
package com.evletix.sdk;

import java.util.Map;
import java.util.TreeMap;

public class StringSort {

	/**
	 * 签名: 按参数名排序后依次连接参数值, 末尾加 key, 取 md5
	 */
	public static String getSign(Map<String, String> params, String key) {
		StringBuilder sb = new StringBuilder();
		// TreeMap orders the entries by key. For example, {b=2, a=1} with key k hashes "12k". Null
		// values are skipped, and parameter names are never included.
		for (Map.Entry<String, String> entry : new TreeMap<String, String>(params).entrySet()) {
			if (entry.getValue() != null) {
				sb.append(entry.getValue());
			}
		}
		sb.append(key);
		return MD5.getStringMd5(sb.toString());
	}
}
