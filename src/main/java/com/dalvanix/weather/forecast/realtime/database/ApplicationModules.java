/*
 * Central access to stored places and stored forecasts. getAddressList merges the optional current
 * location, read through PreferenceHelper, with Preference's saved places, so index 0 is the
 * current location whenever that setting is on. Forecasts are Gson JSON in their own
 * shared-preferences file, keyed by a place id or by hourlyKey. The overloads taking numbers build
 * the id with WeatherUtils.formatLatLng, while those taking strings join the text as given.
 */
package com.dalvanix.weather.forecast.realtime.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvanix.weather.forecast.realtime.models.FamousCity;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the app shows and the forecasts it has stored. A place's forecast is stored under
 * its id, "lat,lng" (WeatherUtils.formatLatLng); one day's hours are stored under the place's id
 * and that day's time.
 */
public class ApplicationModules {
    private static ApplicationModules instance;

    /**
     * Lazily created single instance, used for the forecast methods; the place methods are static.
     */
    public static ApplicationModules getInstance() {
        if (instance == null)
            instance = new ApplicationModules();
        return instance;
    }

    /**
     * The current location (when KEY_CURRENT_LOCATION is on) first, then the saved places. A
     * current location not found yet is an entry with an empty name and without coordinates.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            // Keeps the current location's slot even before a fix, so the saved places' positions
            // stay the same when one arrives.
            if (current == null) {
                current = new Address("", false);
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        addresses.addAll(Preference.getAddressList(context));
        return addresses;
    }

    /**
     * The stored current location, or null before one is found.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), context);
        // The flag is set on every read so callers can tell this entry from saved places.
        if (address != null)
            address.isCurrentAddress = true;
        return address;
    }

    private SharedPreferences weatherStore(Context context) {
        return context.getSharedPreferences("weather_data", Context.MODE_PRIVATE);
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        String json = weatherStore(context).getString(addressId, null);
        // Null when nothing is stored under the id.
        return json == null ? null : WeatherUtils.parseWeatherEntity(json);
    }

    public WeatherEntity getWeatherData(Context context, String lat, String lng) {
        // The raw text is joined with a comma, so this reaches the same entry as the double
        // overload only when the text matches formatLatLng's output.
        return getWeatherData(context, lat + "," + lng);
    }

    public WeatherEntity getWeatherData(Context context, double lat, double lng) {
        return getWeatherData(context, WeatherUtils.formatLatLng(lat, lng));
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weather) {
        weatherStore(context).edit().putString(addressId, new Gson().toJson(weather)).apply();
    }

    public void saveWeatherData(Context context, String lat, String lng, WeatherEntity weather) {
        saveWeatherData(context, lat + "," + lng, weather);
    }

    public void saveWeatherData(Context context, double lat, double lng, WeatherEntity weather) {
        saveWeatherData(context, WeatherUtils.formatLatLng(lat, lng), weather);
    }

    /**
     * The key one day's hours of a place are stored under: the place's id and the day's time.
     */
    public static String hourlyKey(double lat, double lng, long time) {
        // The "hourly:" prefix keeps these keys apart from plain place ids in the same file: a
        // place with id X and day time 1000 gives "hourly:X@1000".
        return "hourly:" + WeatherUtils.formatLatLng(lat, lng) + "@" + time;
    }

    public WeatherEntity getHourlyWeatherData(Context context, double lat, double lng, long time) {
        return getWeatherData(context, hourlyKey(lat, lng, time));
    }

    /**
     * Takes a ready key; build it with hourlyKey so getHourlyWeatherData finds it.
     */
    public void saveHourlyWeatherData(Context context, String key, WeatherEntity weather) {
        saveWeatherData(context, key, weather);
    }

    public List<FamousCity> getFamousCities(Context context) {
        return PlaceStore.getFamousCities(context);
    }
}
