/*
 * Wraps a Volley StringRequest that is queued on BaseApplication's shared queue; Volley later
 * calls back with the body as text. Both callbacks go through isGone first, so only Fragment
 * listeners can be dropped and any other listener always hears the result.
 */
package com.dalvanix.weather.forecast.realtime.network;

import android.support.v4.app.Fragment;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

/**
 * Sends one GET request and hands its answer to a ResponseListener under the given type, with
 * the tag as id. A failure reports the HTTP status (-1 without one) and the service's "error"
 * text, or the failure's own message. A fragment that has left its screen (its page was rebuilt)
 * gets no answer.
 */
public class GeocodeRequest {

    public void sendRequest(String url, final String tag, boolean shouldCache, final ResponseListener listener,
                            final RequestType type) {
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (!isGone(listener))
                    listener.onSuccess(type, response, tag);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isGone(listener))
                    listener.onError(type, error.networkResponse != null ? error.networkResponse.statusCode : -1,
                            errorMessage(error));
            }
        });
        // The tag also lets the queue cancel this request by that value through
        // RequestQueue.cancelAll.
        request.setTag(tag);
        request.setShouldCache(shouldCache);
        BaseApplication.getRequestQueue().add(request);
    }

    private static boolean isGone(ResponseListener listener) {
        return listener instanceof Fragment && !((Fragment) listener).isAdded();
    }

    private static String errorMessage(VolleyError error) {
        // With no networkResponse, as on a timeout, the NullPointerException here is caught; the
        // same fallback covers a body that is not a JSON object or lacks an error key, since
        // json.get then returns null.
        try {
            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return json.get("error").getAsString();
        } catch (Exception e) {
            return error.getMessage() != null ? error.getMessage() : error.toString();
        }
    }
}
