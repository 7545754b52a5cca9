/*
 * Turns each RadarTypeUtils.RadarKind into a RadarType for the menu, in the enum's declared order,
 * with the title looked up in the context's string resources.
 */
package com.dalvanix.weather.forecast.realtime.util.radar;

import android.content.Context;

import com.dalvanix.weather.forecast.realtime.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The radar kinds offered in the radar screen's menu. In offlineMode the map is a page the app
 * writes itself instead of the radar service's page.
 */
public class RadarTypeProvider {
    /**
     * Mutable static flag read by every caller; nothing in this class sets it.
     */
    public static boolean offlineMode = false;

    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> types = new ArrayList<>();
        for (RadarTypeUtils.RadarKind kind : RadarTypeUtils.RadarKind.values()) {
            // The constant's name becomes the stored type key, which RadarTypeUtils.getKind
            // matches back ignoring case.
            types.add(new RadarType(kind.toString(), context.getString(kind.title), kind.icon, kind.iconActive));
        }
        return types;
    }
}
