// Stand-in for Umeng analytics' com.umeng.analytics.MobclickAgent: no network, events are only logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Each call only writes a debug log line, and only after setDebugMode(true); unlike Umeng's agent,
 * nothing is recorded or sent.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent(stub)";
    private static volatile boolean sDebug = false;

    private MobclickAgent() {
    }

    public static void onResume(Context context) {
        log("onResume " + name(context));
    }

    public static void onPause(Context context) {
        log("onPause " + name(context));
    }

    public static void onEvent(Context context, String eventId) {
        log("onEvent " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        log("onEvent " + eventId + " label=" + label);
    }

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int du) {
        log("onEventValue " + eventId + " " + map + " du=" + du);
    }

    public static void setSessionContinueMillis(long interval) {
        log("setSessionContinueMillis " + interval);
    }

    public static void onKillProcess(Context context) {
        log("onKillProcess");
    }

    public static void setDebugMode(boolean debug) {
        sDebug = debug;
    }

    private static String name(Context context) {
        return context == null ? "null" : context.getClass().getSimpleName();
    }

    private static void log(String msg) {
        if (sDebug) {
            Log.d(TAG, msg);
        }
    }
}
