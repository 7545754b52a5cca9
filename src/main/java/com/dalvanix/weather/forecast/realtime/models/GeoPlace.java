/*
 * Plain holder that pairs coordinates, kept as strings, with a full and a short address name.
 */
package com.dalvanix.weather.forecast.realtime.models;

/**
 * An address name found for coordinates rounded to four decimals.
 */
public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
