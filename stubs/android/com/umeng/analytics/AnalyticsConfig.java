// Stand-in for Umeng analytics' com.umeng.analytics.AnalyticsConfig: only remembers the values it is given.
package com.umeng.analytics;

public class AnalyticsConfig {
    private static volatile String sChannel;
    private static volatile String sAppkey;
    private static volatile boolean sEncrypt;

    private AnalyticsConfig() {
    }

    public static void setChannel(String channel) {
        sChannel = channel;
    }

    public static void setAppkey(String appkey) {
        sAppkey = appkey;
    }

    public static void enableEncrypt(boolean enable) {
        sEncrypt = enable;
    }
}
