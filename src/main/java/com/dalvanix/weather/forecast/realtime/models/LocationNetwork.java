/*
 * Holds a location lookup answer. City, country and coordinates are private and read through
 * getters, while country_code is a public field read directly.
 */
package com.dalvanix.weather.forecast.realtime.models;

/**
 * The location-by-IP service's answer.
 */
public class LocationNetwork {
    private String city;
    private String country;
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
