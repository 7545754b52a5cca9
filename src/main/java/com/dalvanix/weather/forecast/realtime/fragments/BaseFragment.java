/*
 * Base for the app's fragments. onAttach wires mainActivity and a BackgroundListener when the host
 * is MainActivity; onCreate subscribes four Runnable fields to ForecastMode events and onDestroy
 * removes them, each forwarding to an overridable hook. The unit and time getters read
 * PreferenceHelper on every call, so hooks see the new setting. Request answers and Volley errors
 * land in empty methods for subclasses to override.
 */
package com.dalvanix.weather.forecast.realtime.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;

/**
 * The app's fragments: they read the unit and time settings, hear when these change (the
 * on...Changed hooks) and once a minute (updateHourText), and receive request answers.
 */
public class BaseFragment extends Fragment implements ResponseListener, Response.ErrorListener {
    /**
     * Null when the fragment is attached to any other activity; check before use.
     */
    protected MainActivity mainActivity;
    /**
     * Set together with mainActivity and null in the same cases; it forwards to
     * MainActivity.setHeaderBackground.
     */
    protected BackgroundListener backgroundListener;

    /**
     * Fields so the same objects are unregistered in onDestroy; each lives for the fragment's
     * whole life, not only while its view exists.
     */
    private final Runnable unitListener = new Runnable() {
        @Override
        public void run() {
            onUnitSettingChanged();
        }
    };
    private final Runnable displayListener = new Runnable() {
        @Override
        public void run() {
            onDisplaySettingChanged();
        }
    };
    private final Runnable timeListener = new Runnable() {
        @Override
        public void run() {
            onTimeSettingChanged();
        }
    };
    private final Runnable tickListener = new Runnable() {
        @Override
        public void run() {
            updateHourText();
        }
    };

    /**
     * Changes the home screen's background behind a detail screen.
     */
    public interface BackgroundListener {
        void changeBackground(int resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mainActivity = (MainActivity) context;
            backgroundListener = new BackgroundListener() {
                @Override
                public void changeBackground(int resId) {
                    mainActivity.setHeaderBackground(resId);
                }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribed in onCreate, not onCreateView, so hooks can fire after onDestroyView while
        // getView is null.
        ForecastMode.temperatureUnitChange.register(unitListener);
        ForecastMode.distanceUnitChange.register(displayListener);
        ForecastMode.timeFormatChange.register(timeListener);
        ForecastMode.timeTickListener.register(tickListener);
    }

    @Override
    public void onDestroy() {
        ForecastMode.temperatureUnitChange.unregister(unitListener);
        ForecastMode.distanceUnitChange.unregister(displayListener);
        ForecastMode.timeFormatChange.unregister(timeListener);
        ForecastMode.timeTickListener.unregister(tickListener);
        super.onDestroy();
    }

    /**
     * Reads through getContext, so call only while attached; an unset setting reads false.
     */
    public boolean isFahrenheit() {
        return PreferenceHelper.getBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", getContext());
    }

    public boolean isMetric() {
        return PreferenceHelper.getBooleanSPR("KEY_KM_DISTANCE", getContext());
    }

    public boolean is12HourFormat() {
        return PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", getContext());
    }

    /**
     * The temperature unit changed.
     */
    public void onUnitSettingChanged() {
    }

    /**
     * The distance unit changed.
     */
    public void onDisplaySettingChanged() {
    }

    /**
     * The time format changed.
     */
    public void onTimeSettingChanged() {
    }

    /**
     * A minute passed.
     */
    public void updateHourText() {
    }

    /**
     * Uses the attached context and Toast.LENGTH_LONG.
     */
    protected void showErrorMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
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
