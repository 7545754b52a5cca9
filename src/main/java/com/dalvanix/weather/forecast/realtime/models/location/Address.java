/*
 * Serializable place record. The formatted address and the geometry have getters and setters, the
 * ad flag is fixed when the object is built, and isCurrentAddress is a public field. Serialization
 * works because Geometry and Location are serializable too.
 */
package com.dalvanix.weather.forecast.realtime.models.location;

import java.io.Serializable;

/**
 * A place shown by the app: a saved place, the current location (isCurrentAddress) or the
 * advertisement page of the home pager (isAdView).
 */
public class Address implements Serializable {
    private String formatted_address;
    private Geometry geometry;
    /**
     * Only the two-argument constructor sets this flag. The no-argument constructor leaves it
     * false.
     */
    private boolean adView;
    public boolean isCurrentAddress;

    public Address() {
    }

    public Address(String formattedAddress, boolean adView) {
        this.formatted_address = formattedAddress;
        this.adView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formattedAddress) {
        this.formatted_address = formattedAddress;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return adView;
    }
}
