/*
 * Implementers register through ForecastMode.timeRegistry to receive the call.
 */
package com.dalvanix.weather.forecast.realtime.weather.listener.time;

/**
 * Told once a minute.
 */
public interface TimeListener {
    void updateTime();
}
