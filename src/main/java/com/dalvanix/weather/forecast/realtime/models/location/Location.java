/*
 * Immutable latitude and longitude pair, set only in the constructor and read through getters. It
 * is serializable so it can be stored inside Address through Geometry.
 */
package com.dalvanix.weather.forecast.realtime.models.location;

import java.io.Serializable;

/**
 * Coordinates of a place, as the geocoding service writes them.
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
