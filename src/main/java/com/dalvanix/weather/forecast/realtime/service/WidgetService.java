/*
 * A long-running started service that keeps the home-screen widgets current. It redraws every
 * widget once a minute on the system time tick, and every 30 minutes from a Handler message. It
 * refreshes one place's weather when started with a WIDGET_REFRESH extra. refreshAddress either
 * locates the device by IP, fetches weather, or redraws from a cache younger than 30 minutes.
 * onSuccess stores fetched weather under its address id and redraws one second later, and an IP
 * lookup result feeds back into refreshAddress. The shared WeatherRequest holds the address id
 * that onError reads back, and WidgetStateStore holds the per-address state that both callbacks
 * update.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.LocationNetwork;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.network.LocationFetcher;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.network.WeatherRequest;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetStateStore;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Implements Handler.Callback so that its own handler delivers the periodic refresh message to
 * handleMessage.
 */
public class WidgetService extends Service implements Handler.Callback,ResponseListener {
    private Context context;
    private LocationFetcher locationHelper;
    private WeatherRequest weatherRequest;


    private Handler handler;
    /**
     * Message code for the periodic refresh. scheduleRefresh keeps only one such message pending.
     */
    private final int refreshWhat=22;



    public void onCreate() {
        super.onCreate();
        context = this;
        locationHelper = new LocationFetcher(this);
        weatherRequest = new WeatherRequest(this);

        // The first periodic redraw comes 30 minutes (1,800,000 ms) after creation.
        scheduleRefresh(3600000L/2);

        try {
            // ACTION_TIME_TICK is sent once a minute and only to receivers registered in code,
            // which keeps the widget clocks moving.
            registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }
   

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only extras carrying the WIDGET_REFRESH key start a refresh. Other starts just return
        // the base result.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();

                if (bundle.containsKey("WIDGET_REFRESH")) {
                    // A missing address throws at the log call below, and the catch ends the
                    // request without a refresh.
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    DebugLog.logd("WIDGET_REFRESH MANUAL: "+address.getFormatted_address());
                    refreshAddress(address);
                }
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
        // The base Service result asks the system to restart the service after it is killed.
        return super.onStartCommand(intent, flags, startId);
    }

    private BroadcastReceiver clockReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            DebugLog.logd("Refresh clock");
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    };

    public void onDestroy() {
        cancelRefresh();
        try {
            // Wrapped because unregistering a receiver that was never registered throws, which
            // happens when registration failed in onCreate.
            unregisterReceiver(clockReceiver);
        } catch (Exception ex) {
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only. Binding is not offered.
        return null;
    }


    public void refreshAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(context)) return;
        if (address == null) return;
        DebugLog.logd("address_id: "+address.getFormatted_address());
        // Defaults to on, so a failing power query does not block the refresh.
        boolean isScreenOn = true;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                isScreenOn = powerManager.isInteractive();
            } else {
                isScreenOn = powerManager.isScreenOn();
            }
        } catch (Exception ex) {
        }

        // With the screen off, nothing is fetched or redrawn.
        if (!isScreenOn) return;

        // A current-location entry without coordinates is first located by IP, and the answer
        // returns to onSuccess as CURRENT_LOCATION_IP. When a location provider is enabled,
        // LocationService is also started.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationHelper.requestLocationByIp(context);
            if (WeatherUtils.isLocationProviderEnabled(context)) {
                Intent intent = new Intent(context, LocationService.class);
                context.startService(intent);
            }
            return;
        }
        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, lat, lng);
        // A coordinate of exactly 0 counts as unset and ends the refresh. This check comes after
        // the cache lookup.
        if (lat == 0 || lng == 0) {
            return;
        }
        // Fetches when nothing is cached or the cache is 30 minutes (1,800,000 ms) old or more.
        // For example, data stamped 40 minutes ago is fetched again, while data from 20 minutes
        // ago is redrawn from the cache.
        if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= 1800000L) {
            String latLong = lat + "," + lng;
            // The id is a plain concatenation, e.g. 30.05 and 31.23 give "30.05,31.23". onError
            // reads it back from this request.
            weatherRequest.setAddressId(latLong);
            weatherRequest.requestWeather(lat,lng,0);
        } else {
            String latLong = WeatherUtils.formatLatLng(lat, lng);
            // This branch keys the widget state by WeatherUtils.formatLatLng rather than by the
            // concatenated id.
            WidgetStateStore.clearWidgetForAddress(latLong);
            // The redraw is posted one second after the widget state is cleared.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    WeatherUtils.updateWidgets(WidgetService.this.context);
                }
            }, 1000);
        }
    }

  @Override
    public void onSuccess(RequestType requestType, String response, String address_id) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // Saved under the id that the response carries. With a null id nothing is stored,
                // but the widgets still redraw.
                if (address_id != null) {
                    ApplicationModules.getInstance().saveWeatherData(context, address_id, weatherEntity);
                }
                WidgetStateStore.clearWidgetForAddress(address_id);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetService.this.context);
                    }
                }, 1000);
                // A successful fetch removes the refreshing mark that onError may have set for
                // this id.
                if (WidgetStateStore.refreshingAddressIds.contains(address_id))
                    WidgetStateStore.refreshingAddressIds.remove(address_id);
            }
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            // parseLocation returns null for bad JSON, which makes the first setter below throw
            // and leaves the address without coordinates.
            LocationNetwork location = parseLocation(response);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                address.setFormatted_address(location.getCity() + "," + location.getCountry());
                address.setGeometry(new Geometry(new Location(location.getLatitude(), location.getLongitude())));
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception ex) {
                address.setFormatted_address(getString(R.string.txt_advertisement));
            }
            // The widgets redraw at once, before any weather fetch for the new place.
            WeatherUtils.updateWidgets(context);
            // With geometry set, refreshAddress goes straight to the weather fetch. Without it,
            // refreshAddress would only ask by IP again, so a failed lookup stops here.
            if (address.getGeometry() != null) refreshAddress(address);
        }
    }

    /**
     * Reads the response as a JSON object first, then maps it to LocationNetwork. Any failure
     * returns null.
     */
    private LocationNetwork parseLocation(String response) {
        LocationNetwork location = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            location = gson.fromJson(jsonObject, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

   @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // With no cached data the id is marked as refreshing. Either way the widgets redraw. An
        // error brings a message, not the id: the id is the one refreshAddress asked with.
        String address_id = weatherRequest.getAddressId();
        // Only weather failures are handled here. An IP lookup error leaves the widgets as they
        // were.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            // Looks the cache up by the id string, not by the numeric coordinates as
            // refreshAddress does.
            WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, address_id);
            if (weatherEntity == null) {
                WidgetStateStore.refreshingAddressIds.add(address_id);
            }
            WidgetStateStore.clearWidgetForAddress(address_id);
            WeatherUtils.updateWidgets(context);

        }
    }



    /**
     * Keeps at most one refresh pending. Any queued message is dropped before the new one is sent
     * after timeout milliseconds.
     */
    public void scheduleRefresh(long timeout) {
        if (handler == null) {
            // Created lazily on the calling thread's looper, with this service as its callback.
            handler = new Handler(this);
        }
        handler.removeMessages(refreshWhat);
        Message msg = new Message();
        msg.what = refreshWhat;
        handler.sendMessageDelayed(msg, timeout);
    }

    /**
     * Stops the loop. Called from onDestroy so that no message fires after the service ends.
     */
    public void cancelRefresh() {
        if (handler != null)
            handler.removeMessages(refreshWhat);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case refreshWhat:
                // Redraws, then reschedules, which repeats every 30 minutes until cancelRefresh
                // runs.
                WeatherUtils.updateWidgets(context);
                if (context != null) {
                    scheduleRefresh(3600000L/2);
                }
                break;

        }
        // Returning false passes the message on to the Handler's own handleMessage.
        return false;
    }
}
