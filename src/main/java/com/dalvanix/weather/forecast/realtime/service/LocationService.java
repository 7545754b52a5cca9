/*
 * Keeps the device's current place up to date by connecting a Google Play services client and
 * asking the fused location provider for one high-accuracy fix, then turning that fix into a
 * stored address. An address is first requested from FetchAddressIntentService, which replies
 * through LocationResultReceiver. When that reply is empty or reports failure, a network geocode
 * request is sent instead, and its JSON is handled in onSuccess. On success, both paths save an
 * Address under "KEY_OBJECT_ADDRESS", send the location-service broadcast and refresh widgets and
 * the ongoing notification. The field location holds the latest fix and is read by both paths, so
 * it is shared state between the fused callback, the receiver and the geocode response. A receiver
 * for provider changes reconnects when GPS comes on; otherwise it re-resolves the last stored fix.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.GeoPlace;
import com.dalvanix.weather.forecast.realtime.models.address.AddressLocation;
import com.dalvanix.weather.forecast.realtime.models.address.Components;
import com.dalvanix.weather.forecast.realtime.models.address.CurrentLocation;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.network.GeocodeUrl;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.GeocodeRequest;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends Service implements
        Response.ErrorListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        LocationSource.OnLocationChangedListener, ResponseListener {
    /**
     * Set to the service itself in onCreate; later steps use it for system services, preferences
     * and starting the address service.
     */
    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Latest fix from the fused provider, null until the first onLocationChanged. Both address
     * paths read it, and onSuccess takes the saved coordinates from it rather than from the
     * geocode response.
     */
    protected Location location;

    /**
     * Set by startAddressFetch and cleared when the FetchAddressIntentService reply arrives. While
     * it is still set, each onConnected launches the fetch again.
     */
    protected boolean addressRequestPending = false;
    private LocationResultReceiver resultReceiver;

    /**
     * Registered for PROVIDERS_CHANGED_ACTION in onCreate. If GPS is now on, it reconnects, which
     * triggers a new one-shot fix request; if not, it re-resolves the fix already held, if any.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectApiClient();
            } else {
                fetchAddressFromLastLocation();
            }
        }

    };

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // The Handler is bound to the thread running onCreate, so onReceiveResult is delivered on
        // that thread.
        resultReceiver = new LocationResultReceiver(new Handler());
        initApiClient();
        registerReceiver(providerReceiver, new IntentFilter(
                LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * The client is built only when Play services reports SUCCESS; otherwise apiClient stays null,
     * and connectApiClient then does nothing. An exception here sends the same location-service
     * broadcast used to signal that an attempt ended.
     */
    protected synchronized void initApiClient() {
        try {
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }


    /**
     * It disconnects first so that each call makes a fresh connection, and onConnected fires again
     * with a new one-shot request. It builds the client lazily if an earlier build was skipped.
     */
    private void connectApiClient() {
        disconnectApiClient();
        if (apiClient == null)
            initApiClient();
        if (apiClient != null)
            apiClient.connect();
    }

    private void disconnectApiClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Every start command reconnects, so each startService call leads to a new fix request; the
     * restart behaviour is left to the base class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        connectApiClient();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate; the receiver must not outlive the service.
        unregisterReceiver(providerReceiver);
        disconnectApiClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {

        if (context != null)
            try {
                if (hasLocationPermission(context)) {
                    // At most one update arrives per connection, because of setNumUpdates(1), and
                    // at high accuracy; the interval is 10000 ms and the fastest is 1000 ms.
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(
                            LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(10000);
                    locationRequest.setFastestInterval(1000);
                    locationRequest.setNumUpdates(1);
                    LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }
                // This runs whether or not permission was granted, so a pending fetch is retried
                // with whatever fix is already stored.
                if (addressRequestPending) {
                    startAddressFetch();
                }
            } catch (Exception ignored) {
            }
    }

    /**
     * Returns true only when both fine and coarse location are granted; one of them alone gives
     * false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int finePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarsePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return finePermission == PackageManager.PERMISSION_GRANTED && coarsePermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reconnects the same client; onConnected then issues a fresh request.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    /**
     * Drops the client's connection and sends the broadcast with no address saved, so listeners
     * learn that this attempt ended.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        disconnectApiClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Null fixes are ignored. Each non-null fix replaces the stored one and starts a new address
     * fetch.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            this.location = location;
            startAddressFetch();
        }
    }

    private void fetchAddressFromLastLocation() {
        if (location != null) {
            startAddressFetch();
        }
    }

    /**
     * Also returns false when the LocationManager lookup or query throws.
     */
    public boolean isGpsEnabled() {
        boolean isGpsProviderEnabled = false;
        try {
            LocationManager manager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            isGpsProviderEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }
        return isGpsProviderEnabled;
    }

    /**
     * Silently skipped when offline. The reply returns to this service's ResponseListener and
     * error callbacks, tagged RequestType.ADDRESS_DETAILS.
     */
    private void requestAddressFromCoordinates(double latitude, double longitude) {
        try {
            if (WeatherUtils.isNetworkAvailable(this)) {
                new GeocodeRequest().sendRequest(GeocodeUrl.getUrl(latitude, longitude),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        notifyLocationFailed();
    }

    /**
     * Only ADDRESS_DETAILS replies are handled, and a null or empty response does nothing. Only
     * the first result is used. A parse failure or an empty result list leads to the bare
     * broadcast. Any exception while saving is swallowed after whichever steps already ran.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String id) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (response != null && !response.isEmpty()) {
                CurrentLocation currentLocation = parseLocationResponse(response);
                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    try {
                        String strAddress = currentLocation.getResults().get(0).getFormatted_address();
                        String shortAddress = buildAddressString(currentLocation.getResults().get(0));
                        // Fall back to the short address unless full addresses are enabled
                        if (!WeatherUtils.isFullAddressEnabled(context)) {
                            strAddress = shortAddress;
                        }
                        Address address = new Address();
                        Geometry geometry = new Geometry(new com.dalvanix.weather.forecast.realtime.models.location.Location(
                                location.getLatitude(), location.getLongitude()));
                        address.setFormatted_address(strAddress);
                        address.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        refreshNotifications();

                        WeatherUtils.refreshWidgets(context);
                        // "#.####" keeps at most four fraction digits and drops trailing zeros, so
                        // 52.520008 becomes "52.52". The default locale decides the decimal
                        // separator.
                        DecimalFormat df = new DecimalFormat("#.####");
                        GeoPlace geoPlace = new GeoPlace();
                        geoPlace.latitude = df.format(location.getLatitude());
                        geoPlace.longitude = df.format(location.getLongitude());
                        geoPlace.full_address_name = strAddress;
                        geoPlace.short_address_name = shortAddress;
                        PlaceStore.savePlace(this, geoPlace);
                    } catch (Exception ignored) {
                    }

                } else {
                    sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                }
            }
        }
    }

    // Builds "region, country" from the address components
    private String buildAddressString(AddressLocation result) {
        if (result == null) {
            return "";
        }
        String addressName = "";
        // Components are appended in list order: the region with no separator, the country
        // prefixed with ", " when a region came before it. For example, "Bavaria" then "Germany"
        // gives "Bavaria, Germany". Any exception falls back to the full formatted address.
        try {
            StringBuilder addressBuilder = new StringBuilder();
            ArrayList<Components> addressList = result.address_components;
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).types.contains("administrative_area_level_1")) {
                    addressBuilder.append(addressList.get(i).long_name);
                }
                if (addressList.get(i).types.contains("country")) {
                    addressBuilder.append(addressBuilder.length() > 0 ? ", " : "").append(addressList.get(i).long_name);
                }
            }
            // If neither a region nor a country component is present, the result is "" rather than
            // the formatted address; only an exception falls back to that address.
            addressName = addressBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            addressName = result.getFormatted_address();
        }
        return addressName;
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            notifyLocationFailed();
        }
    }

    /**
     * Uses the same action as the success path and carries no extras, so receivers can only tell
     * that an attempt finished and must read the stored address themselves.
     */
    private void notifyLocationFailed() {
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
    }

    /**
     * The response is parsed to a JsonObject first and then mapped to CurrentLocation. Any parse
     * error returns null, which onSuccess treats as no result.
     */
    private CurrentLocation parseLocationResponse(String response) {
        CurrentLocation currentLocation = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);
            Type type = new TypeToken<CurrentLocation>() {
            }.getType();
            currentLocation = gson.fromJson(jsonObject, type);
        } catch (Exception ignored) {
        }
        return currentLocation;
    }

    /**
     * Receives FetchAddressIntentService's reply and clears the pending flag first. Result code 0
     * with non-empty text saves that text as the address. Empty text, or any other code, falls
     * back to the network geocode. Nothing happens when no fix is held.
     */
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            addressRequestPending = false;
            String addressOutput = resultData.getString("com.tempoegyptl.zakpro.RESULT_DATA_KEY");
            if (location != null)
                if (resultCode == 0) {
                    if (addressOutput != null && !addressOutput.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(addressOutput);
                        address.setGeometry(new Geometry(new com.dalvanix.weather.forecast.realtime.models.location.Location(
                                location.getLatitude(), location.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        refreshNotifications();
                    } else {
                        requestAddressFromCoordinates(location.getLatitude(), location.getLongitude());
                    }

                } else {
                    DebugLog.loge("ERROR: " + addressOutput);
                    requestAddressFromCoordinates(location.getLatitude(), location.getLongitude());
                }
        }

    }


    /**
     * The flag stays set until the reply arrives, so a reconnect in the meantime launches another
     * fetch.
     */
    public void startAddressFetch() {
        addressRequestPending = true;
        startFetchAddressService();
    }

    /**
     * The receiver and the current fix travel as extras. The fix can still be null when this is
     * reached from onConnected before any update has arrived.
     */
    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            intent.putExtra("com.tempoegyptl.zakpro.RECEIVER", resultReceiver);
            intent.putExtra("com.tempoegyptl.zakpro.LOCATION_DATA_EXTRA", location);
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Widgets are always refreshed. The notification alarm is scheduled only when
     * "KEY_NOTIFICATION_ONGOING" is true.
     */
    public void refreshNotifications() {
        WeatherUtils.refreshWidgets(this);
        if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotificationService();
        }
    }

    /**
     * With request code 0 and FLAG_CANCEL_CURRENT, any earlier matching PendingIntent is
     * cancelled, so the alarm is replaced rather than stacked. The alarm first fires now, repeats
     * every half hour with RTC_WAKEUP, and NotificationService is also started right away.
     */
    private void scheduleNotificationService() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        manager.setRepeating(AlarmManager.RTC_WAKEUP,
                Calendar.getInstance().getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

        startService(new Intent(this, NotificationService.class));
    }
}
