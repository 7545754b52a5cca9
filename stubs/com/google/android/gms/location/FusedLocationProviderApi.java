// Stand-in for Google Play services location: FusedLocationProviderApi answers from Android's
// own LocationManager (GPS or network provider), so a test can feed it fixes, for example with
// Robolectric's ShadowLocationManager.simulateLocation (not the real library; written for this
// project from its callers).
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String TAG = "FusedLocationStandIn";

    /** One Android-side registration per Play-services listener. Used on the main thread. */
    private final Map<LocationListener, Registration> registrations = new HashMap<LocationListener, Registration>();

    FusedLocationProviderApi() {
    }

    /**
     * Registers for fixes from the client's LocationManager: GPS for PRIORITY_HIGH_ACCURACY when
     * it is enabled and fine location is granted, else the network provider. Fixes are delivered
     * on the main looper; the request removes itself after getNumUpdates() fixes. Registering the
     * same listener again replaces its earlier request.
     *
     * @throws IllegalStateException if the client is not connected
     * @throws SecurityException     if neither location permission is granted
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        Context context = client.getContext();
        boolean fine = isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!fine && !coarse) {
            throw new SecurityException("Client must have ACCESS_FINE_LOCATION or "
                    + "ACCESS_COARSE_LOCATION permission to request location updates.");
        }
        removeLocationUpdates(client, listener);

        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        String provider = LocationManager.NETWORK_PROVIDER;
        if (fine && request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        }
        Registration registration = new Registration(client, manager, listener, request.getNumUpdates());
        try {
            // The interval becomes the LocationManager minimum time and the minimum distance is
            // fixed at 0; no other request setting is applied, and priority only picks GPS or
            // network, whereas the real fused provider combines sources by priority and applies
            // the rest of the request.
            manager.requestLocationUpdates(provider, request.getInterval(), 0, registration,
                    Looper.getMainLooper());
            registrations.put(listener, registration);
        } catch (IllegalArgumentException e) {
            // The device has no such provider: like the real service, simply give no fixes.
            Log.w(TAG, "No location provider " + provider, e);
        }
    }

    /** Stops the updates going to this listener. */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration = registrations.remove(listener);
        if (registration != null) {
            registration.manager.removeUpdates(registration);
        }
    }

    /** Removes every request made through this client (used by GoogleApiClient.disconnect). */
    public void removeAllLocationUpdates(GoogleApiClient client) {
        for (Registration registration : new ArrayList<Registration>(registrations.values())) {
            if (registration.client == client) {
                removeLocationUpdates(client, registration.listener);
            }
        }
    }

    private static boolean isGranted(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /** The Android listener that forwards fixes to one Play-services listener. */
    private class Registration implements android.location.LocationListener {
        final GoogleApiClient client;
        final LocationManager manager;
        final LocationListener listener;
        private int updatesLeft;

        Registration(GoogleApiClient client, LocationManager manager, LocationListener listener, int numUpdates) {
            this.client = client;
            this.manager = manager;
            this.listener = listener;
            this.updatesLeft = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (registrations.get(listener) != this) return; // already removed
            updatesLeft--;
            if (updatesLeft <= 0) {
                removeLocationUpdates(client, listener);
            }
            listener.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
