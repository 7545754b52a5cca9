/*
 * Reads the daily-notification switch, takes the first stored address, then reuses the stored
 * forecast or requests a new one. A request answers later through onSuccess, which is why address
 * and hourOfDay live in fields rather than locals. Both paths end in showNotification, which
 * converts and rounds the day's temperatures and picks the title by hour. Offline with nothing
 * stored, nothing is posted.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.network.WeatherRequest;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.tempoegyptl.zakpro.R;

import java.util.Calendar;
import java.util.List;

/**
 * Run by the daily alarms at 6, 12 and 18 o'clock (HOUR_OF_DAY, else the present hour): with the
 * daily notification on, it posts the day's forecast for the home screen's first place, from a
 * forecast stored less than 15 minutes ago or else a fresh one. Tapping it opens the app.
 */
public class AlarmService extends IntentService implements ResponseListener {
    private Address address;
    private int hourOfDay;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", this))
            return;
        // An explicit extra wins even when it is 0; only its absence falls back to the device's
        // current hour.
        hourOfDay = intent != null && intent.hasExtra("HOUR_OF_DAY") ? intent.getIntExtra("HOUR_OF_DAY", 0)
                : Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        List<Address> addresses = ApplicationModules.getAddressList(this);
        address = addresses.isEmpty() ? null : addresses.get(0);
        // No stored places, or a place without geometry, ends the run with no notification.
        if (address == null || address.getGeometry() == null)
            return;
        Location location = address.getGeometry().getLocation();
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, location.getLat(), location.getLng());
        // 15 * 60 * 1000 = 900000 ms; a forecast saved 10 minutes ago is shown as is, and one
        // saved 20 minutes ago is refetched when online.
        if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < 15 * 60 * 1000) {
            showNotification(weather);
        } else if (WeatherUtils.isNetworkAvailable(this)) {
            new WeatherRequest(this).requestWeather(location.getLat(), location.getLng(), 0);
        } else if (weather != null) {
            showNotification(weather);
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String id) {
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(response);
        if (weather != null) {
            // Stamping the time before saving lets the next alarm within 15 minutes reuse this
            // copy.
            weather.setUpdatedTime(System.currentTimeMillis());
            weather.setAddressFormatted(address.getFormatted_address());
            ApplicationModules.getInstance().saveWeatherData(this, id, weather);
            showNotification(weather);
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
    }

    private void showNotification(WeatherEntity weather) {
        // Assumes the daily list has at least one entry; index 0 is taken as today.
        DataDay today = weather.getDaily().getData().get(0);
        boolean fahrenheit = PreferenceHelper.getBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", this);
        // The forecast is Fahrenheit; with Celsius chosen 50.4 becomes 10.22 and rounds to 10,
        // while the Fahrenheit setting rounds 50.4 to 50.
        long min = Math.round(fahrenheit ? today.getTemperatureMin() : WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()));
        long max = Math.round(fahrenheit ? today.getTemperatureMax() : WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax()));
        // Hour 6 gives the morning title, 12 the afternoon and 18 or later the evening; every hour
        // before 12 counts as morning.
        int title = hourOfDay < 12 ? R.string.daily_title_morning
                : hourOfDay < 18 ? R.string.daily_title_afternoon : R.string.daily_title_evening;

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any screens above a running MainActivity instead of adding another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and the fixed notify
        // id makes each alarm replace the previous notification rather than add another.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(WeatherUtils.getWeatherIcon(today.getIcon()))
                .setContentTitle(getString(title, address.getFormatted_address()))
                .setContentText(getString(R.string.daily_notification_text,
                        WeatherUtils.getSummaryText(today.getSummary(), this), min, max, fahrenheit ? "F" : "C"))
                .setContentIntent(PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(1133, notification);
    }
}
