/*
 * Callback for a list row's click, giving the row's view, its position and whether it was a long
 * press.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(View view, int position, boolean longClick);
}
