/*
 * Each constant marks one kind of request so a single listener can serve several.
 */
package com.dalvanix.weather.forecast.realtime.network;

/**
 * Tells a ResponseListener which request an answer belongs to.
 */
public enum RequestType {
    CURRENT_LOCATION_IP,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCK_WEATHER,
    NOTIFI_TEMP_WEATHER,
    ADDRESS_DETAILS,
    SEARCH_ADDRESS
}
