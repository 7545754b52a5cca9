/*
 * Implementers register through ForecastMode.unlockRegistry and stay there until they unregister.
 */
package com.dalvanix.weather.forecast.realtime.weather.listener.unlock;

/**
 * Told when the lock screen is closed through the lock menu.
 */
public interface UnlockListener {
    void onUnlocked();
}
