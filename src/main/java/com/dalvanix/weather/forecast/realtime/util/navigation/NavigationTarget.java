/*
 * Three fixed destinations, which callers can switch on or compare by identity.
 */
package com.dalvanix.weather.forecast.realtime.util.navigation;

/**
 * Where an entry of the radar screen's drawer leads.
 */
public enum NavigationTarget {
    HOME,
    MANAGER_LOCATION,
    WEATHER_FORECAST
}
