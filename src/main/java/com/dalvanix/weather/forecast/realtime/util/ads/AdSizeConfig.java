/*
 * Both fields are static and start at 0, so anything that reads them before they are set gets a
 * zero size.
 */
package com.dalvanix.weather.forecast.realtime.util.ads;

/**
 * Size of the app's large ads in dp, set by MainActivity from the screen width.
 */
public class AdSizeConfig {
    public static int width;
    public static int height;
}
