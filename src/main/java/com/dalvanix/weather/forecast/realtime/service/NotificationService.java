/*
 * Keeps one status-bar notification, with id 1122, that shows the current temperature, summary,
 * weather icon, place name and clock time for one saved place. Each handled intent runs
 * updateWeather. It picks the place and draws the notification from cached weather. When nothing
 * is cached, or the cache is at least 15 minutes old, and a network is up, it also asks for fresh
 * weather. onSuccess then redraws the notification and stores the result under the place's
 * coordinates. The fields weather, address and addressName carry state between these steps, so
 * updateNotification and onSuccess depend on updateWeather having set them first.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.weather.Currently;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.network.WeatherRequest;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

/**
 * It acts as both the Volley error listener and the app's ResponseListener, so the WeatherRequest
 * it starts reports back here.
 */
public class NotificationService extends IntentService implements Response.ErrorListener, ResponseListener {

    /**
     * Holds the last weather drawn, taken from the cache in updateWeather or from a parsed
     * response in onSuccess. While it is null, updateNotification draws nothing.
     */
    private WeatherEntity weather;
    /**
     * Replaced on every updateWeather run. onSuccess reads its coordinates to key the stored
     * weather.
     */
    private Address address = new Address();
    private String addressName;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time.
        updateWeather();
    }

    public void updateWeather() {
        // A true flag takes the place from the saved current-location object. Otherwise the first
        // saved address is used, and a null or empty list leaves no place.
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Reset so that a place from an earlier run is not reused when neither source yields one.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() > 0) {
                address = Preference.getAddressList(this).get(0);
            }
        }

        // With no place at all, the notification is removed. A place that lacks coordinates
        // returns below without touching it.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
        }
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        addressName = address.getFormatted_address();

        double latitude = address.getGeometry().getLocation().getLat();
        double longitude = address.getGeometry().getLocation().getLng();
        // Cached weather for these coordinates, or null when none is stored.
        weather = ApplicationModules.getInstance().getWeatherData(this, latitude, longitude);
        if (weather != null) {
            // Cached data is drawn first even when stale, so the notification shows something
            // while a newer copy is requested.
            updateNotification();
            // Cached data younger than 15 minutes is used as is
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                return;
            }
        }

        // Reached when nothing is cached or the cache is 15 minutes old or more. When offline, the
        // stale view stays as drawn.
        if (WeatherUtils.isNetworkAvailable(this)) {
            new WeatherRequest(RequestType.NOTIFI_TEMP_WEATHER, this)
                    .requestWeather(latitude, longitude, -1L);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // Turning this preference off removes the notification on the next draw instead of
        // updating it.
        boolean isOngoing = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!isOngoing) {
            NotificationManagerCompat.from(this).cancel(1122);
        } else if (weather != null) {

            // Parsed from a string preference. Any value other than "true" (case ignored),
            // including a missing one, selects Celsius.
            boolean useFahrenheit = Boolean.parseBoolean(PreferenceHelper
                    .getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

            int temperature;
            String temperatureText;
            Currently currently = weather.getCurrently();
            if (useFahrenheit) {
                // The stored temperature is in Fahrenheit, so this branch only rounds it, while
                // the Celsius branch converts first.
                temperature = (int) Math.round(currently.getTemperature());
                // The text is built before the level shift below, so it keeps the signed reading,
                // e.g. "-5°F".
                temperatureText = temperature + "°F"
                        + " (" + WeatherUtils.getSummaryText(currently.getSummary(), this) + ")";
                // Negative values map to their own icon levels
                if (-130 <= temperature && temperature <= -1) {
                    // For example, -5 becomes 145, so the range -1 to -130 maps to 141 to 270.
                    temperature = 140 - temperature;
                }
            } else {
                temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));

                temperatureText = temperature + "°C"
                        + " (" + WeatherUtils.getSummaryText(currently.getSummary(), this) + ")";

                // Negative values map to their own icon levels
                if (-60 <= temperature && temperature <= -1) {
                    // For example, -5 becomes 65, so the range -1 to -60 maps to 61 to 120.
                    temperature = 60 - temperature;
                }
            }

            RemoteViews viewNotification = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Uses request code 0 and no flags. A tap opens MainActivity in a new task and clears
            // the activities above it.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

            Notification.Builder notiBuilder = new Notification.Builder(this);

            if (useFahrenheit) {
                // The second argument is the drawable level, so the shifted temperature selects
                // the image shown within the icon drawable.
                notiBuilder.setSmallIcon(R.drawable.temp_image_f, temperature);
            } else {
                notiBuilder.setSmallIcon(R.drawable.temp_image_c, temperature);
            }
            notiBuilder.setAutoCancel(true);
            notiBuilder.setContentIntent(contentIntent);
            notiBuilder.setContent(viewNotification);
            notiBuilder.setOngoing(true);

            // Clock text for the moment of drawing. The 12-hour preference swaps in the hh:mm
            // AM/PM pattern.
            String time_now = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            boolean isUse12HTime = is12HourFormat();
            if (isUse12HTime) {
                time_now = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            }

            viewNotification.setTextViewText(R.id.tv_temperature_second, temperatureText);
            viewNotification.setTextViewText(R.id.tv_address_second, addressName);
            viewNotification.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getWeatherIcon(currently.getIcon()));
            viewNotification.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getWeatherIcon(currently.getIcon()));
            viewNotification.setTextViewText(R.id.tv_time_system, time_now);
            Notification notification = notiBuilder.build();
            // FLAG_NO_CLEAR is added to the builder's flags, which keep the ongoing-event flag.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            int notificationId = 1122;
            // Uses the same id 1122 as the cancel calls, so each draw replaces the single
            // notification.
            notificationManager.notify(notificationId, notification);
        }
    }

    public boolean is12HourFormat() {
        // A missing value or any value other than "true" means 24-hour time.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String address_id) {
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // A null parse result still triggers a redraw. That redraw then draws nothing or
            // cancels the notification, depending on the ongoing preference.
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            weather = weatherEntity;
            updateNotification();
            if (weatherEntity != null) {
                // Stamped with the arrival time, so the 15-minute cache check in updateWeather
                // counts from here.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // This is the address updateWeather requested with. It had coordinates, because
                // the request is only made after that check.
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Coordinates become decimal strings, e.g. 30.05 and 31.23 become "30.05" and
                    // "31.23", and together they key the saved weather.
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                    ApplicationModules.getInstance().saveWeatherData(this, lat, lng, weatherEntity);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String address_id) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

}
