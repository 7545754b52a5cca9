/*
 * Builds geocode query URLs under the server address; coordinates go in as Double.toString text.
 */
package com.dalvanix.weather.forecast.realtime.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Addresses of the geocoding service: places near coordinates, and places by name.
 */
public class GeocodeUrl {

    public static String getUrl(double latitude, double longitude) {
        return BaseApplication.getServiceUrl("geocode?latlng=" + latitude + "," + longitude);
    }

    public static String getUrl(String address) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into plus signs, so "New York" becomes "New+York".
        return BaseApplication.getServiceUrl("geocode?address=" + URLEncoder.encode(address, "UTF-8"));
    }
}
