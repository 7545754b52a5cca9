/*
 * Asks NotificationManagerCompat for the app-wide switch the user controls in system settings; a
 * single blocked channel is not seen here.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Tells whether the system lets the app post notifications.
 */
public class NotificationChecker {
    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
