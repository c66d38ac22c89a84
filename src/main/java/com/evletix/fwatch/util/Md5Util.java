/*
 * Hashes a string's default-charset bytes with MD5 and returns 32 lowercase hex digits.
 */
package com.evletix.fwatch.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Util {
    public static String md5(String inString) throws NoSuchAlgorithmException {
        byte[] buff = inString.getBytes();
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(buff);
        byte[] byteBuffer = md5.digest();
        StringBuilder strBuilder = new StringBuilder(byteBuffer.length * 2);

        for (byte b : byteBuffer) {
            // Pads bytes below 0x10 with a leading zero, e.g. 0x0a gives "0a" rather than "a".
            if ((b & 0xff) < 0x10)
                strBuilder.append("0");
            strBuilder.append(Integer.toHexString(b & 0xff));
        }

        return strBuilder.toString();
    }

}
