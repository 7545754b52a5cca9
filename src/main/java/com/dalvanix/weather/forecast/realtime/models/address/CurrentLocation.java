/*
 * Holds a status string and a result list that starts empty. Only the results are exposed, through
 * a getter that returns the list itself.
 */
package com.dalvanix.weather.forecast.realtime.models.address;

import java.util.ArrayList;

/**
 * The geocoding service's answer.
 */
public class CurrentLocation {
    private String status;
    private ArrayList<AddressLocation> results = new ArrayList<>();

    public ArrayList<AddressLocation> getResults() {
        return results;
    }
}
