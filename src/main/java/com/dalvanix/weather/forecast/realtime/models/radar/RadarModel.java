/*
 * Holds one legend band's lower and upper temperature bounds as public integers. The constructor
 * sets them, but they can be changed freely afterwards.
 */
package com.dalvanix.weather.forecast.realtime.models.radar;

/**
 * One band of the temperature radar legend, in degrees Celsius.
 */
public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
