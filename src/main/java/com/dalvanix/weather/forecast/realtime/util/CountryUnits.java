/*
 * Two fixed lookup lists checked separately; a country can be in both, as US and LR are.
 */
package com.dalvanix.weather.forecast.realtime.util;

/**
 * Country codes (ISO 3166-1 alpha-2) of the countries that use Fahrenheit and of those that use
 * miles, which the first-run settings take from the device's location.
 */
public class CountryUnits {
    public static final String[] FAHRENHEIT_COUNTRIES = {"US", "BS", "BZ", "KY", "LR", "PW", "FM", "MH"};
    public static final String[] MILES_COUNTRIES = {"US", "GB", "LR", "MM"};
}
