/*
 * Plain value holder filled once by its constructor; all four fields are public with no getters,
 * so callers read them directly.
 */
package com.dalvanix.weather.forecast.realtime.models.radar;

/**
 * A radar map kind with its menu title and its icon, plain and highlighted.
 */
public class RadarType {
    public String type;
    public String title;
    public int icon;
    public int iconActive;

    public RadarType(String type, String title, int icon, int iconActive) {
        this.type = type;
        this.title = title;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
