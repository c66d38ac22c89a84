/*
 * Hex-encodes the seed bytes through CommonUtils2.bytesToHex, with no other transformation.
 */
package com.evletix.fwatch.util;

/**
 * key-token请求头：客户端种子的十六进制（大写）形式，服务端按十六进制还原种子
 */
public final class KeyTokenUtil {

	public static String encryptToHex(byte[] seedBytes) {
		return CommonUtils2.bytesToHex(seedBytes);
	}
}
