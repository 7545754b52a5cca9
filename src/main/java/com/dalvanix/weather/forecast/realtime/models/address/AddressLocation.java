/*
 * Extends Address with a list of address components. The list starts empty, so a fresh instance
 * can be iterated without a null check.
 */
package com.dalvanix.weather.forecast.realtime.models.address;

import com.dalvanix.weather.forecast.realtime.models.location.Address;

import java.util.ArrayList;

/**
 * One result of the geocoding service: an address with its parts.
 */
public class AddressLocation extends Address {
    public ArrayList<Components> address_components = new ArrayList<>();
}
