/*
 * Keeps widget state in two places: static in-memory collections, and a JSON string in
 * SharedPreference keyed by widget id. The in-memory addressIds maps a widget id to the address
 * being refreshed, with "" meaning no refresh is pending. refreshingAddressIds is a public list
 * that the provider reads and edits directly. The JSON string stores each widget's address_id and
 * address_position, and is kept as long as SharedPreference keeps it, while the static collections
 * are held in memory.
 */
package com.dalvanix.weather.forecast.realtime.widgets;

import android.content.Context;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    private static Map<Integer, String> addressIds = new HashMap<>();
    public static List<String> refreshingAddressIds = new ArrayList<>();

    public static boolean isWidgetRefreshing(int appWidgetId) {
        // True only for a widget with a non-empty entry: id 7 mapped to "" gives false, and an id
        // never marked gives false.
        return addressIds.containsKey(appWidgetId) && !addressIds.get(appWidgetId).isEmpty();
    }

    public static void clearWidgetForAddress(String addressId) {
        // Every widget found with this address is cleared, so none that shows it keeps its
        // spinner. Replacing a value does not change the key set being iterated.
        for (Integer key : addressIds.keySet()) {
            if (addressIds.get(key).equals(addressId)) {
                addressIds.put(key, "");
            }
        }
    }

    public static void markWidgetRefreshing(int appWidgetId, String addressId) {
        addressIds.put(appWidgetId, addressId);
    }

    public static void clearStoredState(Context context) {
        try {
            // Writing "" works as a reset, because every reader treats an empty string as "{}".
            SharedPreference.setString(context, "com.tempoegyptl.zakpro.WIDGET_APP_IDS", "");
            bitmapCache.clear();
            addressIds.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Read-modify-write of the JSON: the entry for this widget id is replaced, other widgets'
     * entries stay, and any failure leaves the stored string unchanged.
     */
    public static void saveWidgetAddress(Context context, int appWidgetId, String addressId, int addressPosition) {
        try {
            String result = SharedPreference.getString(context, "com.tempoegyptl.zakpro.WIDGET_APP_IDS", "");
            if (result.isEmpty()) {
                result = "{}";
            }

            JSONObject jsonObjectEntry = new JSONObject(result);
            JSONObject objectWidgetEntry = new JSONObject();
            objectWidgetEntry.put("address_id", addressId);
            objectWidgetEntry.put("address_position", addressPosition);
            jsonObjectEntry.put(String.valueOf(appWidgetId), objectWidgetEntry);
            SharedPreference.setString(context, "com.tempoegyptl.zakpro.WIDGET_APP_IDS", jsonObjectEntry.toString());
        } catch (Exception ignored) {
        }
    }

    public static String getWidgetAddress(Context context, int appWidgetId) {
        String addressId = "";

        try {
            String result = SharedPreference.getString(context, "com.tempoegyptl.zakpro.WIDGET_APP_IDS", "");
            if (result.isEmpty()) {
                result = "{}";
            }

            JSONObject jsonObjectEntry = new JSONObject(result);
            // A widget with no entry makes getJSONObject throw, which is logged, and "" is
            // returned.
            JSONObject objectWidgetEntry = jsonObjectEntry.getJSONObject(String.valueOf(appWidgetId));
            addressId = objectWidgetEntry.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return addressId;
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        int position = -1;

        try {
            String result = SharedPreference.getString(context, "com.tempoegyptl.zakpro.WIDGET_APP_IDS", "");
            if (result.isEmpty()) {
                result = "{}";
            }

            JSONObject jsonObjectEntry = new JSONObject(result);
            JSONObject objectWidgetEntry = jsonObjectEntry.getJSONObject(String.valueOf(appWidgetId));
            // A missing entry or field is caught silently, and -1 is returned.
            position = objectWidgetEntry.getInt("address_position");
        } catch (Exception ignored) {
        }

        return position;
    }
}
