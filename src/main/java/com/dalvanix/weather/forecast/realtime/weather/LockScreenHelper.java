/*
 * An implementer supplies both callbacks; the interface keeps no state of its own.
 */
package com.dalvanix.weather.forecast.realtime.weather;

/**
 * The lock screen's answers to its unlock bar: unlock, and keep the pager from taking a touch.
 */
public interface LockScreenHelper {
    void onUnlocked();

    void disallowSwipeIntercept();
}
