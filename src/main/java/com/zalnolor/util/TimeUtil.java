package com.zalnolor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

    private TimeUtil() {
    }

    /**
     * Formats a Unix timestamp in seconds (e.g. "1449023460") as local "yyyy-MM-dd HH:mm".
     * A null or empty value gives "", and a value that is not a number is returned as it is.
     */
    public static String getStrTime(String secondsTimestamp) {
        if (secondsTimestamp == null || secondsTimestamp.trim().length() == 0) {
            return "";
        }
        try {
            long seconds = Long.parseLong(secondsTimestamp.trim());
            SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
            return format.format(new Date(seconds * 1000L));
        } catch (NumberFormatException e) {
            NLog.e("TimeUtil", "getStrTime: not a timestamp: " + secondsTimestamp);
            return secondsTimestamp;
        }
    }
}
