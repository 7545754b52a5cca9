/*
 * Six public boolean flags with defaults. RadarDrawerFragment falls back to these values when
 * KEY_REMEMBER is not true and no Settings object is stored.
 */
package com.dalvanix.weather.forecast.realtime.models;

/**
 * The choices of the first-run settings screen; the defaults match its toggles.
 */
public class Settings {
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isTimeFormat12 = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = true;
    public boolean isOngoingNotification = true;
}
