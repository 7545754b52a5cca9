/*
 * Lists the radar kinds, each with a title string and a plain and an active icon resource, and
 * maps a stored type name back to a kind and its localized title. mapWidth and mapHeight are
 * static and stay 0 until the radar screen assigns them.
 */
package com.dalvanix.weather.forecast.realtime.util.radar;

import android.content.Context;

import com.tempoegyptl.zakpro.R;

/**
 * The radar map kinds and the map size in dp that the radar screen sets from its layout.
 */
public class RadarTypeUtils {
    public static int mapWidth;
    public static int mapHeight;

    /**
     * Declaration order matters: the first constant, RAIN, is getKind's fallback and the first
     * entry of the menu.
     */
    public enum RadarKind {
        RAIN(R.string.radar_rain, R.drawable.ic_radar_rain, R.drawable.ic_radar_rain_active),
        WIND(R.string.radar_wind, R.drawable.ic_radar_wind, R.drawable.ic_radar_wind_active),
        TEMPERATURE(R.string.radar_temperature, R.drawable.ic_radar_temperature, R.drawable.ic_radar_temperature_active),
        CLOUDS(R.string.radar_clouds, R.drawable.ic_radar_clouds, R.drawable.ic_radar_clouds_active),
        PRESSURE(R.string.radar_pressure, R.drawable.ic_radar_pressure, R.drawable.ic_radar_pressure_active),
        WAVES(R.string.radar_waves, R.drawable.ic_radar_waves, R.drawable.ic_radar_waves_active);

        final int title;
        final int icon;
        final int iconActive;

        RadarKind(int title, int icon, int iconActive) {
            this.title = title;
            this.icon = icon;
            this.iconActive = iconActive;
        }
    }

    /**
     * The kind stored under this name; an empty or unknown name is the first kind.
     */
    public static RadarKind getKind(String type) {
        for (RadarKind kind : RadarKind.values()) {
            // Compares against the constant's name ignoring case, so "rain" and "RAIN" both give
            // RAIN; a null type never matches and falls through to the first kind.
            if (kind.toString().equalsIgnoreCase(type))
                return kind;
        }
        return RadarKind.values()[0];
    }

    public static String getTypeTitle(Context context, String type) {
        // Goes through getKind, so an unknown type shows the first kind's title rather than
        // failing.
        return context.getString(getKind(type).title);
    }
}
