/*
 * Serializable wrapper holding one Location, set only in the constructor, which Address keeps as
 * its geometry.
 */
package com.dalvanix.weather.forecast.realtime.models.location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
