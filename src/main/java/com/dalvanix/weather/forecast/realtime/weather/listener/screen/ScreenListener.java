/*
 * Callbacks for the screen turning on and off; implementers register through
 * ForecastMode.screenRegistry.
 */
package com.dalvanix.weather.forecast.realtime.weather.listener.screen;

public interface ScreenListener {
    void onScreenOn();

    void onScreenOff();
}
