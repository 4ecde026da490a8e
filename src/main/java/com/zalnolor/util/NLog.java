package com.zalnolor.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used all over the app.
 */
public final class NLog {

    // Debug switch for the UI side (e.g. the Umeng debug mode). Off in release builds.
    private static final boolean UI_DEBUG = false;

    private NLog() {
    }

    public static boolean getUI_DEBUG() {
        return UI_DEBUG;
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg == null ? "null" : msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg == null ? "null" : msg);
    }
}
