/*
 * Builds forecast URLs and sends them through GeocodeRequest as uncached GETs; the answer goes
 * straight to the listener, not back through this class. requestWeather and requestHourlyWeather
 * differ only in the type and id they hand on.
 */
package com.dalvanix.weather.forecast.realtime.network;

import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;

/**
 * Asks the forecast service for a place. The answer reaches the listener under this request's
 * type (WEATHER_REQUEST unless another is given) with the place's id, "lat,lng" unless
 * setAddressId gave another; a forecast for one day's hours comes as WEATHER_REQUEST_HOURLY with
 * the key it is stored under (ApplicationModules.hourlyKey) as id. The listener marks the end of
 * a request with setRequesting(false).
 */
public class WeatherRequest {
    private final RequestType requestType;
    private final ResponseListener listener;
    /**
     * Once set, it stays for every later requestWeather call; requestHourlyWeather ignores it.
     */
    private String addressId;
    private boolean requesting;

    public WeatherRequest(ResponseListener listener) {
        this(RequestType.WEATHER_REQUEST, listener);
    }

    public WeatherRequest(RequestType requestType, ResponseListener listener) {
        this.requestType = requestType;
        this.listener = listener;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getAddressId() {
        return addressId;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /**
     * time is in unix seconds; 0 or less asks for the forecast from now on.
     */
    public void requestWeather(double latitude, double longitude, long time) {
        // Without an address id, 30.05 and 31.25 give the id "30.05,31.25", the key AlarmService
        // then saves the answer under.
        String id = addressId != null ? addressId : WeatherUtils.formatLatLng(latitude, longitude);
        send(requestType, latitude, longitude, time, id);
    }

    public void requestHourlyWeather(double latitude, double longitude, long time) {
        send(RequestType.WEATHER_REQUEST_HOURLY, latitude, longitude, time, ApplicationModules.hourlyKey(latitude, longitude, time));
    }

    private void send(RequestType type, double latitude, double longitude, long time, String id) {
        requesting = true;
        // Latitude 30.05, longitude 31.25 and time 0 give "forecast?lat=30.05&lng=31.25"; a
        // positive time adds "&time=" and its value.
        String path = "forecast?lat=" + latitude + "&lng=" + longitude + (time > 0 ? "&time=" + time : "");
        new GeocodeRequest().sendRequest(BaseApplication.getServiceUrl(path), id, false, listener, type);
    }
}
