/*
 * What RadarPresenter drives: the place, the temperature unit, whether previous and next show, and
 * the radar content, which loadRadar receives either as a service URL or, in offline mode, as HTML
 * text.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar;

import com.dalvanix.weather.forecast.realtime.models.AppSettings;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.radar.RadarType;

/**
 * The radar screen as RadarPresenter and the radar's menu and legend views see it.
 */
public interface RadarView {
    void showAddress(Address address);

    void loadRadar(String url);

    void onRadarTypeChanged(RadarType radarType);

    void showTemperature(AppSettings setting);

    void setNavButtonsVisible(boolean available);
}
