/*
 * A single callback that carries the new on or off state and a tag string chosen by the caller.
 */
package com.dalvanix.weather.forecast.realtime.weather;

/**
 * Told when the lock screen is turned on or off; tag says where it was turned.
 */
public interface LockStateListener {
    void onLockStateChanged(boolean enabled, String tag);
}
