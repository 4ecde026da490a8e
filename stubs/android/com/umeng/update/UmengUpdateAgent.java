// Stand-in for Umeng update's com.umeng.update.UmengUpdateAgent: no network; forceUpdate always
// answers "no update" through the listener, later on the main looper, as the real check would.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
    private static final String TAG = "UmengUpdateAgent(stub)";
    /** The status AboutUsActivity's switch treats as "has no update" (0 update, 1 none, 2 no wifi, 3 time out). */
    private static final int STATUS_NO_UPDATE = 1;

    private static volatile UmengUpdateListener sListener;
    private static volatile boolean sAutoPopup = true;

    private UmengUpdateAgent() {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
        sAutoPopup = autoPopup;
    }

    public static void setUpdateListener(UmengUpdateListener listener) {
        sListener = listener;
    }

    /** Manual check: reports "no update" to the listener set at call time. */
    public static void forceUpdate(Context context) {
        final UmengUpdateListener listener = sListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse(false));
            }
        });
    }

    /** Background check: finds nothing and, like a silent check that finds nothing, shows nothing. */
    public static void silentUpdate(Context context) {
        Log.d(TAG, "silentUpdate: no update server in this build");
    }

    /** Only reached for status 0, which this stand-in never reports. */
    public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
        Log.d(TAG, "showUpdateDialog: nothing to show");
    }
}
