/*
 * Formats timestamps with a pattern and turns recording durations into clock text. Each call
 * builds its own SimpleDateFormat, so calls from different threads share no formatter.
 */
package com.pelnemex.common.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具
 */
public class TimeUtils {

    /**
     * 当前时间，可用作文件名或文件夹名，例如 "2017-07-24_10-20-30"。
     */
    public static String getTimeString() {
        return formatTime(System.currentTimeMillis(), "yyyy-MM-dd_HH-mm-ss");
    }

    /**
     * 时间戳（毫秒）格式化为 "yyyy-MM-dd HH:mm:ss"。
     */
    public static String format(long millis) {
        return formatTime(millis, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 时间戳（毫秒）按给定格式格式化。
     */
    public static String formatTime(long millis, String pattern) {
        // Locale.US keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
    }

    /**
     * 录制时长（毫秒）显示为 "mm:ss"，满一小时为 "HH:mm:ss"。
     */
    public static String formatTime(long millis) {
        return formatDuration(millis);
    }

    /**
     * 录制时长（毫秒）显示为 "mm:ss"，满一小时为 "HH:mm:ss"；例如 65000 为 "01:05"。
     */
    public static String formatDuration(long millis) {
        // Trace for 3725000 ms: 3725 s gives 1 hour, 2 minutes and 5 seconds, shown as "01:02:05".
        // Hours are not wrapped, so 100 hours shows as "100:00:00".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, secs);
    }
}
