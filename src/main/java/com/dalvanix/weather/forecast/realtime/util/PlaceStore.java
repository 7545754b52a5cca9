/*
 * Persists places and city lists as objects through PreferenceHelper, each under its own fixed or
 * built key. The country list is derived from the famous list, so saveFamousCities must run before
 * loadCountryCities for it to hold anything. Reads never return a null list.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.content.Context;

import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.FamousCity;
import com.dalvanix.weather.forecast.realtime.models.GeoPlace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Stored place lists: address names found for rounded coordinates, the bundled famous cities and
 * the cities of the country the device is in.
 */
public class PlaceStore {
    /**
     * One TypeToken type shared by the save and read sides, so Gson rebuilds FamousCity elements
     * rather than generic maps.
     */
    private static final Type CITY_LIST = new TypeToken<ArrayList<FamousCity>>() {
    }.getType();

    private static String placeKey(String latitude, String longitude) {
        // Latitude "30.05" and longitude "31.25" give "KEY_PLACE_30.05,31.25"; the texts must
        // match exactly, so "30.050" is a different key.
        return "KEY_PLACE_" + latitude + "," + longitude;
    }

    public static void savePlace(Context context, GeoPlace place) {
        PreferenceHelper.saveObjectSPR(place, placeKey(place.latitude, place.longitude), context);
    }

    /**
     * The place stored for these rounded coordinates, or null.
     */
    public static GeoPlace getPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(placeKey(latitude, longitude), GeoPlace.class, context);
    }

    /**
     * Stores the famous cities from their JSON list; text that does not parse stores nothing.
     */
    public static void saveFamousCities(Context context, String json) {
        try {
            List<FamousCity> cities = new Gson().fromJson(json, CITY_LIST);
            // A null parse result leaves the stored list untouched.
            if (cities != null)
                PreferenceHelper.saveObjectSPR(cities, "KEY_FAMOUS_CITIES", context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<FamousCity> getFamousCities(Context context) {
        return cities(context, "KEY_FAMOUS_CITIES");
    }

    /**
     * Keeps the famous cities of one country as the country's cities.
     */
    public static void loadCountryCities(Context context, String country) {
        List<FamousCity> countryCities = new ArrayList<>();
        for (FamousCity city : getFamousCities(context)) {
            // Case is ignored, so "eg" matches "EG"; a country with no cities still stores an
            // empty list, replacing the previous one.
            if (city.country.equalsIgnoreCase(country))
                countryCities.add(city);
        }
        PreferenceHelper.saveObjectSPR(countryCities, "KEY_COUNTRY_CITIES", context);
    }

    public static List<FamousCity> getCountryCities(Context context) {
        return cities(context, "KEY_COUNTRY_CITIES");
    }

    private static List<FamousCity> cities(Context context, String key) {
        List<FamousCity> cities = (List<FamousCity>) PreferenceHelper.getObjectSPR(key, CITY_LIST, context);
        // A missing key yields a new empty list so callers can loop without a null check.
        return cities == null ? new ArrayList<FamousCity>() : cities;
    }
}
