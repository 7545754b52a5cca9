/*
 * One callback for a view's click, where longClick tells a long press from a short one.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.view.View;

public interface ClickHandler {
    void handleClick(View view, boolean longClick);
}
