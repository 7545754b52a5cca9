/*
 * Told which radar map kind was selected, through onTypeSelected.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar.views;

import com.dalvanix.weather.forecast.realtime.models.radar.RadarType;

public interface RadarTypeListener {
    void onTypeSelected(RadarType type);
}
