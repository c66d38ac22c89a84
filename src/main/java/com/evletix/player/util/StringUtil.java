/*
 * Static string helper with a null-tolerant emptiness check.
 */
package com.evletix.player.util;

public final class StringUtil {

    /**
     * null 或空串
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
