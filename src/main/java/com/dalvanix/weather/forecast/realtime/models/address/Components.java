/*
 * Holds one address part's long name and its type tags. The tag list starts empty, and the class
 * is serializable.
 */
package com.dalvanix.weather.forecast.realtime.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One part of a geocoded address, such as the country or the region.
 */
public class Components implements Serializable {
    public String long_name;
    public ArrayList<String> types = new ArrayList<>();
}
