/*
 * Writes info messages under the tag "restyle", each prefixed with the local time as yyyy-MM-dd
 * HH:mm:ss, unless enabled is false.
 */
package com.lanrano.restylewatchaar.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class RestyleLog {
    public static boolean enabled = true;

    public static void log(String msg) {
        if (enabled) {
            Date date = new Date();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String format = sdf.format(date);
            Log.i("restyle", format + ":" + msg);
        }
    }
}
