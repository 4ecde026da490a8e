// Stand-in for Umeng push's com.umeng.message.PushAgent: enabling push does nothing (no network).
package com.umeng.message;

import android.content.Context;
import android.util.Log;

/**
 * One shared instance whose enable only sets a flag and logs; Umeng's agent registers the device
 * for push there.
 */
public class PushAgent {
    private static PushAgent sInstance;
    private boolean mEnabled;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent();
        }
        return sInstance;
    }

    public void enable() {
        mEnabled = true;
        Log.d("PushAgent(stub)", "enable: push is not connected in this build");
    }
}
