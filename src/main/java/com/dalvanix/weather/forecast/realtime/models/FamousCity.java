/*
 * Plain holder whose public fields give a city's name, its country and a latitude and longitude
 * pair.
 */
package com.dalvanix.weather.forecast.realtime.models;

/**
 * A city of the bundled city list (assets/Famous_Cities).
 */
public class FamousCity {
    public String name;
    public String country;
    public double lat;
    public double lng;
}
