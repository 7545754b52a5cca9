/*
 * GeocodeRequest calls exactly one of these per request.
 */
package com.dalvanix.weather.forecast.realtime.network;

/**
 * Receives the answers of the app's requests on the main thread. id is the tag the request was
 * sent with (the place's "lat,lng", a forecast time or the address asked for).
 */
public interface ResponseListener {
    void onSuccess(RequestType requestType, String response, String id);

    /**
     * errorCode is the HTTP status, or -1 when no response arrived.
     */
    void onError(RequestType requestType, int errorCode, String message);
}
