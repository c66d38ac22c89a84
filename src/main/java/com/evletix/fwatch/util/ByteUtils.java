/*
 * Helpers for a fixed-layout binary format in ByteBuffers: zero-padded fixed-width strings, reads
 * at absolute offsets, and 4-byte integers stored least significant byte first.
 */
package com.evletix.fwatch.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

public final class ByteUtils {
	
	public static void writeFixedString(ByteBuffer byteBuffer, String value,
			int length) {
		// An empty value, or one whose bytes exceed length, becomes length zero bytes, so the
		// field width stays exact either way.
		if (TextUtils.isEmpty(value) || value.getBytes().length > length) {
			byteBuffer.put(new byte[length]);
			return;
		}

		byteBuffer.put(value.getBytes());
		byteBuffer.put(new byte[length - value.getBytes().length]);
	}
	
    public static String readString(ByteBuffer byteBuffer, int position,
            int length) {
        // Position is set before limit, so a position above the limit left by an earlier read
        // throws; callers must restore the limit before reading further on.
        byteBuffer.position(position);
        byteBuffer.limit(position + length);
        byte[] strBytes = new byte[length];
        byteBuffer.get(strBytes);
        try {
            return new String(strBytes, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static byte[] readBytes(ByteBuffer byteBuffer, int position,
            int length) {
        byteBuffer.position(position);
        byteBuffer.limit(position + length);
        byte[] byteValues = new byte[length];
        byteBuffer.get(byteValues);
        return byteValues;
    }
    
    public static int readInt(ByteBuffer byteBuffer, int position) {
        byteBuffer.position(position);
        byteBuffer.limit(position + 4);
        byte[] byteValues = new byte[4];
        byteBuffer.get(byteValues);
        int value = bytesToInt(byteValues);
        return value;
    }
    
	/**
	 * Adds unsigned bytes from bytes[3] down to bytes[0], multiplying by 256 between steps, e.g.
	 * {1,2,0,0} gives 2*256+1 = 513, and intToBytes(513) returns that same array.
	 */
	public static int bytesToInt(byte[] bytes) {
		int addr = 0;
		for (int i = 0; i < 3; ++i) {
			if (bytes[3 - i] >= 0) {
				addr += bytes[3 - i];
			} else {
				addr += 256;
				addr += bytes[3 - i];
			}
			addr *= 256;
		}
		if (bytes[0] >= 0) {
			addr += bytes[0];
		} else {
			addr += 256;
			addr += bytes[0];
		}
		return addr;
	}
	
	public static byte[] intToBytes(int value){
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value&0xff);
		bytes[1] = (byte) ((value>>8)&0xff);
		bytes[2] = (byte) ((value>>16)&0xff);
		bytes[3] = (byte) ((value>>24)&0xff);
		
		return bytes;
	}
}
