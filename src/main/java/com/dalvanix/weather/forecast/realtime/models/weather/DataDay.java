/*
 * Adds the day-only values to the shared ones; Gson fills them by key name just like the parent's
 * fields.
 */
package com.dalvanix.weather.forecast.realtime.models.weather;

/**
 * One day of the forecast: time is the day's start, and the day has its temperature range and
 * sun times besides the values it shares with an hour.
 */
public class DataDay extends Currently {
    /**
     * Unix seconds like time; temperatureMin and temperatureMax are Fahrenheit, and AlarmService
     * converts and rounds them.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }
}
