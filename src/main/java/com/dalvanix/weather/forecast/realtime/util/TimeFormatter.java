/*
 * Every method builds a new format object per call, since SimpleDateFormat keeps mutable state and
 * is not safe to share between threads. The offset methods pin the formatter to UTC in format; the
 * others use the device's own zone.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times. Where an offset is given, the time is shown as UTC shifted by that offset in
 * milliseconds, that is, as the clock reads at a place with that offset.
 */
public class TimeFormatter {

    public static String formatTime(long millis, int offset, String pattern) {
        // 10:00 UTC with offset 7200000 becomes the instant 12:00 UTC, which prints as 12:00.
        return format(new SimpleDateFormat(pattern, Locale.getDefault()), millis + offset);
    }

    public static String formatDate(long millis, int offset, Context context) {
        return format(android.text.format.DateFormat.getDateFormat(context), millis + offset);
    }

    public static String formatCurrentTime(int offset, String pattern) {
        return formatTime(System.currentTimeMillis(), offset, pattern);
    }

    /**
     * Today's date on the device's own clock.
     */
    public static String formatDate(Context context) {
        return android.text.format.DateFormat.getDateFormat(context).format(new Date());
    }

    public static String formatToday(Context context, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    private static String format(DateFormat format, long shiftedMillis) {
        // Pinning UTC keeps the device zone from being added on top of the shift.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(shiftedMillis));
    }
}
