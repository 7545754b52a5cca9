/*
 * Wraps one private shared-preferences file, weather_preferences, storing every value as a string
 * so all typed getters and setters share keys. Writes use apply, so a read right after a save sees
 * the new value while the disk write finishes later.
 */
package com.dalvanix.weather.forecast.realtime.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's key-value store. Every value is kept as text, so a key written through one accessor
 * reads the same through the other: saveBooleanSPR(k, true) makes getStringKey(k) "true", and
 * saveStringSPR(k, "true") makes getBooleanSPR(k) true. Objects are kept as JSON.
 */
public class PreferenceHelper {

    private static SharedPreferences preferences(Context context) {
        // MODE_PRIVATE keeps the file to this app; the file is looked up by name on every call
        // rather than held in a field.
        return context.getSharedPreferences("weather_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringKey(String key, Context context) {
        return preferences(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // Boolean.parseBoolean gives false for a missing key or any text other than "true" (case
        // ignored), so every flag defaults to off.
        return Boolean.parseBoolean(getStringKey(key, context));
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static void saveObjectSPR(Object value, String key, Context context) {
        // Gson JSON; getObjectSPR reads it back with the matching Type.
        saveStringSPR(key, new Gson().toJson(value), context);
    }

    /**
     * Returns null when nothing is stored or the text does not parse as the given type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        try {
            // A missing key passes null text to Gson, which returns null.
            return new Gson().fromJson(getStringKey(key, context), type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The stored radar map kind, "" until one is chosen.
     */
    public static String getRadarType(Context context) {
        String type = getStringKey("KEY_RADAR_TYPE", context);
        return type == null ? "" : type;
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }
}
