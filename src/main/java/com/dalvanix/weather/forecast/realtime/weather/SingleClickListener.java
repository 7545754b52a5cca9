/*
 * Subclasses implement onSingleClick, and onClick filters out quick repeats, separately for each
 * listener instance.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click within 600 ms of the one before.
 */
public abstract class SingleClickListener implements View.OnClickListener {
    /**
     * Starts at -600 so the first click always passes: elapsedRealtime is never negative, so the
     * difference is at least 600.
     */
    private long lastClickTime = -600;

    public abstract void onSingleClick(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        // A click exactly 600 ms later passes; an ignored click does not move lastClickTime, so it
        // does not extend the window.
        if (now - lastClickTime >= 600) {
            lastClickTime = now;
            onSingleClick(view);
        }
    }
}
