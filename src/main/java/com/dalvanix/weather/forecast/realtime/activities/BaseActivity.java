/*
 * Base for the app's activities. onCreate subscribes two listeners to ForecastMode's temperature
 * and distance unit events and onDestroy removes them, so subclasses override the
 * on...SettingsChanged hooks rather than subscribing themselves. Back presses go to
 * onCloseRequested, and request answers and Volley errors arrive at empty methods that subclasses
 * override.
 */
package com.dalvanix.weather.forecast.realtime.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;

/**
 * The app's activities: they receive request answers, hear when the temperature or distance unit
 * changes, and route back through onCloseRequested.
 */
public class BaseActivity extends AppCompatActivity implements ResponseListener, Response.ErrorListener {

    /**
     * Kept as fields so the very object registered in onCreate is the one unregistered in
     * onDestroy.
     */
    private final Runnable temperatureListener = new Runnable() {
        @Override
        public void run() {
            onTemperatureSettingsChanged();
        }
    };
    private final Runnable measurementListener = new Runnable() {
        @Override
        public void run() {
            onMeasurementSettingsChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForecastMode.temperatureUnitChange.register(temperatureListener);
        ForecastMode.distanceUnitChange.register(measurementListener);
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing before super.onDestroy stops unit events from reaching a destroyed
        // activity.
        ForecastMode.temperatureUnitChange.unregister(temperatureListener);
        ForecastMode.distanceUnitChange.unregister(measurementListener);
        super.onDestroy();
    }

    /**
     * Returns the activity itself, not the application context.
     */
    public Context getActivityContext() {
        return this;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Routing back through onCloseRequested lets a subclass decide whether back closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        onCloseRequested();
    }

    /**
     * Back was pressed; by default the activity closes.
     */
    protected void onCloseRequested() {
        finish();
    }

    public void onTemperatureSettingsChanged() {
    }

    public void onMeasurementSettingsChanged() {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String id) {
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }
}
