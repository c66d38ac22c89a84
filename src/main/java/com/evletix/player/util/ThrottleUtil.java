/*
 * Process-wide throttle; one timestamp is shared by every caller.
 */
package com.evletix.player.util;

import android.os.SystemClock;

public final class ThrottleUtil {
    private static long lastTime;

    /**
     * 距上一次放行不足 windowMs 毫秒时返回 true; 否则记下本次时间并返回 false
     */
    public static synchronized boolean isThrottled(int windowMs) {
        long now = SystemClock.elapsedRealtime();
        // A lastTime of 0 means nothing has passed yet, so the first call is always let through.
        if (lastTime != 0 && now - lastTime < windowMs) {
            return true;
        }
        lastTime = now;
        return false;
    }
}
