/*
 * Builds a new list of temperature bands on every call, each band a RadarModel with a low and a
 * high bound.
 */
package com.dalvanix.weather.forecast.realtime.util.radar;

import com.dalvanix.weather.forecast.realtime.models.radar.RadarModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The temperature radar's legend: 31 bands of 3 °C from -40 °C up.
 */
public class RadarModelProvider {

    public static List<RadarModel> getRadarModels() {
        List<RadarModel> models = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
            // Band i spans -40+3i to -37+3i, so i=0 gives -40..-37 and i=30 gives 50..53, and
            // neighbouring bands share a bound.
            models.add(new RadarModel(-40 + 3 * i, -37 + 3 * i));
        }
        return models;
    }
}
