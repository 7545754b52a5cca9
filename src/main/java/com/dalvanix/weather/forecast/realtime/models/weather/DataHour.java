package com.dalvanix.weather.forecast.realtime.models.weather;

/**
 * One hour of the forecast; it carries the same values as the current conditions.
 */
public class DataHour extends Currently {
}
