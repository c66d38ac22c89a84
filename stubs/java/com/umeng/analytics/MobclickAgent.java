// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent. There is no analytics service to
// report to: page, session and event records are only written to the log (tag "MobclickAgent")
// when debug mode is on, and otherwise dropped.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static volatile boolean debugMode;
    private static volatile boolean activityDurationTrack = true;

    public enum EScenarioType {
        E_UM_NORMAL
    }

    public static void setScenarioType(Context context, EScenarioType type) {
        log("scenario " + type);
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void openActivityDurationTrack(boolean track) {
        activityDurationTrack = track;
    }

    public static void onPageStart(String page) {
        log("page start " + page);
    }

    public static void onPageEnd(String page) {
        log("page end " + page);
    }

    public static void onResume(Context context) {
        log("resume " + (activityDurationTrack ? context.getClass().getSimpleName() : "(session)"));
    }

    public static void onPause(Context context) {
        log("pause " + (activityDurationTrack ? context.getClass().getSimpleName() : "(session)"));
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        log("event " + eventId + " " + map);
    }

    private static void log(String message) {
        if (debugMode) {
            Log.d(TAG, message);
        }
    }
}
