/*
 * Sits between GeocodeRequest and the real listener: it passes itself as the callback, clears its
 * flag, then forwards the answer unchanged. Because it is not a Fragment, GeocodeRequest always
 * calls it back.
 */
package com.dalvanix.weather.forecast.realtime.network;

import android.content.Context;

/**
 * Asks the location-by-IP service where the device is. The answer reaches the listener as
 * CURRENT_LOCATION_IP; only one lookup runs at a time.
 */
public class LocationFetcher implements ResponseListener {
    private final ResponseListener listener;
    private boolean requesting;

    public LocationFetcher(ResponseListener listener) {
        this.listener = listener;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void requestLocationByIp(Context context) {
        if (requesting)
            return;
        requesting = true;
        String url = BaseApplication.getServiceUrl("ip");
        // The URL is both the tag and the id the listener receives.
        new GeocodeRequest().sendRequest(url, url, false, this, RequestType.CURRENT_LOCATION_IP);
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String id) {
        // Cleared before forwarding so the listener can start a new lookup from inside its
        // callback.
        requesting = false;
        listener.onSuccess(requestType, response, id);
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        requesting = false;
        listener.onError(requestType, errorCode, message);
    }
}
