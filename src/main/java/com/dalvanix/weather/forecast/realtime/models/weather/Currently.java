/*
 * Holds one set of weather values that Gson fills by JSON key name inside
 * WeatherUtils.parseWeatherEntity. It has only getters, so values never change after parsing.
 * DataHour and DataDay extend it and WeatherEntity nests it, so they are serialized together as
 * one tree.
 */
package com.dalvanix.weather.forecast.realtime.models.weather;

import java.io.Serializable;

/**
 * Conditions at one moment, as the forecast service sends them: time in unix seconds,
 * temperatures in Fahrenheit, wind in mph, precipitation in inches per hour, pressure in hPa and
 * humidity, cloud cover and precipitation probability as fractions from 0 to 1.
 */
public class Currently implements Serializable {
    /**
     * Unix seconds; formatDay and formatDayName multiply by 1000 before making a Date.
     */
    private long time;
    private String summary;
    private String icon;
    private double precipIntensity;
    private double precipProbability;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    /**
     * A whole number; a missing key leaves 0 here, as it does for every numeric field of this
     * class.
     */
    private int uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public int getUvIndex() {
        return uvIndex;
    }
}
