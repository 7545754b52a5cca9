/*
 * Holds a single public, mutable temperature unit string that the constructor sets.
 */
package com.dalvanix.weather.forecast.realtime.models;

/**
 * Units the radar screen shows; temperature is "C" or "F".
 */
public class AppSettings {
    public String temperature;

    public AppSettings(String temperature) {
        this.temperature = temperature;
    }
}
