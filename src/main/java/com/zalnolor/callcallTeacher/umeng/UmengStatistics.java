/*
 * Forwards app lifecycle, custom-event, configuration and WebView-bridge calls to the analytics
 * SDK, printing and swallowing any exception the SDK throws so the caller carries on. Apart from
 * silentUpdate and enableEncrypt, each method first checks the public static UMENG_LOG flag and
 * does nothing when it is false. Timed events share one static map keyed by event id:
 * onEventValueBegin stores a start time, and a later onEventValueEnd or onEventValueEndForRegister
 * for the same id turns it into an elapsed duration, reports it through onEventValue and removes
 * the entry. All methods except silentUpdate are synchronized on the class, so access to the map
 * is serialized.
 */
package com.zalnolor.callcallTeacher.umeng;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper around the Umeng analytics SDK; all calls are skipped when UMENG_LOG is false.
 */
public class UmengStatistics {

    /**
     * Read at the start of each gated call, so changing it at runtime affects only later calls;
     * start times already in the map stay there while it is false.
     */
    public static boolean UMENG_LOG = true;

    /**
     * Holds one start timestamp in epoch milliseconds per event id; a second begin for the same id
     * overwrites the first, so only the latest start is measured.
     */
    private static Map<String, Long> sEventBeginTimes = new HashMap<String, Long>();

    // Register durations (ms) outside this range are reported as "<id>_exception"
    private static final int TIME_MIN = 1000;
    /**
     * Both bounds are inclusive: exactly 1000 or 20000 ms counts as a normal duration.
     */
    private static final int TIME_MAX = 20000;

    /**
     * Unlike the other methods, this one is not synchronized, not gated by UMENG_LOG and not
     * wrapped in try/catch, so an SDK exception reaches the caller.
     */
    public static void silentUpdate(Context context) {
        UmengUpdateAgent.silentUpdate(context);
    }

    public synchronized static void onResume(Context context) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.onResume(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void onPause(Context context) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.onPause(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void onEvent(Context context, String msg) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.onEvent(context, msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void onEvent(Context context, String id, String label) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.onEvent(context, id, label);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * du is the duration handed to the SDK together with the attribute map m; both timed-event end
     * methods route their measured milliseconds through here.
     */
    public synchronized static void onEventValue(Context context, String id, Map<String, String> m, int du) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.onEventValue(context, id, m, du);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void setChannel(String channelId) {
        if (UMENG_LOG) {
            try {
                AnalyticsConfig.setChannel(channelId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void setAppkey(String appkey) {
        if (UMENG_LOG) {
            try {
                AnalyticsConfig.setAppkey(appkey);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void setSessionContinueMillis(long interval) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.setSessionContinueMillis(interval);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the start time of a timed event; report it with onEventValueEnd.
     */
    public synchronized static void onEventValueBegin(String id) {
        if (UMENG_LOG && sEventBeginTimes != null) {
            try {
                sEventBeginTimes.put(id, java.lang.System.currentTimeMillis());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports the time elapsed since onEventValueBegin for the given id.
     */
    public synchronized static void onEventValueEnd(Context context, String id, Map<String, String> m) {
        // Does nothing when no begin was recorded for id, so an end without a begin, or a second
        // end for the same id, reports nothing.
        if (UMENG_LOG && sEventBeginTimes != null && sEventBeginTimes.containsKey(id)) {
            // The long difference widens to float, so Math.round(float) is chosen and yields an
            // int; a begin at 10000 and an end at 11500 gives du = 1500.
            int du = Math.round(java.lang.System.currentTimeMillis() - sEventBeginTimes.get(id));
            // A negative duration, possible if the system clock moved back, is not reported, but
            // the entry is still removed below.
            if (du >= 0) {
                try {
                    onEventValue(context, id, m, du);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Removing the entry makes each begin reportable at most once.
            sEventBeginTimes.remove(id);
        }

    }

    public synchronized static void onEventValueEndForRegister(Context context, String id, Map<String, String> m) {
        if (UMENG_LOG && sEventBeginTimes != null && sEventBeginTimes.containsKey(id)) {
            int du = Math.round(java.lang.System.currentTimeMillis() - sEventBeginTimes.get(id));
            // Inclusive window: 5000 ms is reported under id, while 800 or 25000 ms is reported
            // under id + "_exception" with the same map; negative durations are not reported.
            if (du >= TIME_MIN && du <= TIME_MAX) {
                try {
                    onEventValue(context, id, m, du);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (du >= 0) {
                try {
                    String err_id = id + "_exception";
                    onEventValue(context, err_id, m, du);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sEventBeginTimes.remove(id);
        }
    }

    /**
     * The interface object is created and not stored here; the overload below also hands it a
     * WebChromeClient.
     */
    public synchronized static void MobclickAgentJSInterface(Context context, WebView webview) {
        if (UMENG_LOG) {
            try {
                new MobclickAgentJSInterface(context, webview);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized static void MobclickAgentJSInterface(Context context, WebView webview, WebChromeClient chromeClient) {
        if (UMENG_LOG) {
            try {
                new MobclickAgentJSInterface(context, webview, chromeClient);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Not gated by UMENG_LOG, so encryption is configured even when the flag is off.
     */
    public synchronized static void enableEncrypt(boolean encryptEnabled) {

        try {
            AnalyticsConfig.enableEncrypt(encryptEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drops every pending start time, so a later end call for any of those ids reports nothing;
     * skipped when UMENG_LOG is false.
     */
    public synchronized static void clear() {
        if (UMENG_LOG && sEventBeginTimes != null) {
            sEventBeginTimes.clear();
        }
    }

    public synchronized static void onKillProcess(Context context) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.onKillProcess(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the SDK debug mode and turns on encryption.
     */
    public synchronized static void setDebugMode(boolean flag) {
        if (UMENG_LOG) {
            try {
                MobclickAgent.setDebugMode(flag);
                // Runs after setDebugMode, so if that call throws, encryption is not enabled; the
                // flag argument has no effect on encryption.
                AnalyticsConfig.enableEncrypt(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
