/*
 * The callback receives the touched row's view and its position in the list.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.view.View;

/**
 * Told when a row of a horizontal hour list is touched, so the pager around it can let the list
 * scroll.
 */
public interface HourTouchListener {
    void onHourTouch(View view, int position);
}
