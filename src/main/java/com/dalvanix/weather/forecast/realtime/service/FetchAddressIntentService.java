/*
 * Turns a Location from the starting intent into an address name and returns it through the
 * ResultReceiver that the same intent carries. onHandleIntent asks the platform Geocoder for one
 * address, joins its lines into a full name and a short name, and sends the one that
 * WeatherUtils.isFullAddressEnabled selects. It also caches both names with PlaceStore, keyed by
 * the coordinates rounded to four decimals. If geocoding yields nothing or a step fails,
 * sendPlaceResult looks up that cache and sends the stored name with code 0, or code 1 with a
 * fixed message when nothing is stored.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.dalvanix.weather.forecast.realtime.models.GeoPlace;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {

    /**
     * Taken from each incoming intent; deliverResult sends through it, so it must be set before
     * any result goes out.
     */
    protected ResultReceiver receiver;

    public FetchAddressIntentService() {
        // IntentService uses this name for its worker thread.
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries neither a location nor a receiver, so nothing is done.
        if (intent == null)
            return;

        Location location = null;

        try {
            location = intent.getParcelableExtra("com.tempoegyptl.zakpro.LOCATION_DATA_EXTRA");
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            receiver = intent.getParcelableExtra("com.tempoegyptl.zakpro.RECEIVER");

            List<Address> addressList = null;
            try {
                // Asks for at most one address; I/O errors and out-of-range coordinates are
                // swallowed and leave addressList null, which leads to the cached fallback below.
                addressList = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1);
            } catch (IOException | IllegalArgumentException e) {
            }

            // Four decimal places with no trailing zeros, e.g. 30.044420 gives "30.0444";
            // sendPlaceResult formats the same way, so saved and looked-up keys match.
            DecimalFormat latLng4 = new DecimalFormat("#.####");
            if (addressList == null || addressList.size() == 0) {
                sendPlaceResult(location);
            } else {
                Address address = addressList.get(0);
                ArrayList<String> addressLines = new ArrayList<>();
                ArrayList<String> shortAddressLines = new ArrayList<>();
                try {
                    // All lines from index 0 are collected; with a max index of -1 nothing is added.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressLines.add(address.getAddressLine(i));
                    }
                } catch (Exception e) {
                }
                // Any exception while building the names or saving the place goes to the
                // cached-name fallback below.
                try {
                    // The short name is the last two collected lines, e.g. [a, b, c] gives "b, c";
                    // a single line is the short name itself.
                    if (addressLines.size() >= 2) {
                        shortAddressLines.add(addressLines.get(addressLines.size() - 2));
                        shortAddressLines.add(addressLines.get(addressLines.size() - 1));
                    } else {
                        shortAddressLines.addAll(addressLines);
                    }
                    String full_address_name = TextUtils.join(", ", addressLines);
                    String short_address_name = TextUtils.join(", ", shortAddressLines);

                    // The user setting picks which form is sent; both forms are saved either way.
                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        deliverResult(0, short_address_name);
                    } else {
                        deliverResult(0, full_address_name);
                    }

                    // Cached so that a later geocoding failure at the same rounded coordinates can
                    // still name the place.
                    GeoPlace place = new GeoPlace();
                    place.latitude = latLng4.format(location.getLatitude());
                    place.longitude = latLng4.format(location.getLongitude());
                    place.full_address_name = full_address_name;
                    place.short_address_name = short_address_name;

                    PlaceStore.savePlace(this, place);
                } catch (Exception e) {
                    try {
                        sendPlaceResult(location);
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception e) {
            // Outer net for failures outside the inner blocks, such as a null location; errors
            // raised inside the fallback itself are dropped, and then no result is sent.
            try {
                sendPlaceResult(location);
            } catch (Exception ignored) {
            }
        }

    }

    private void sendPlaceResult(Location location) {
        DecimalFormat latLng4 = new DecimalFormat("#.####");
        // The lookup uses the same four-decimal strings as the save, so only a fix that rounds to
        // identical coordinates finds a stored place.
        GeoPlace place = PlaceStore.getPlace(this, latLng4.format(location.getLatitude()), latLng4.format(location.getLongitude()));
        // A stored place answers with code 0, just as a fresh geocode does; without one the caller
        // gets code 1 and the fixed text "No address found".
        if (place != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                deliverResult(0, place.short_address_name);
            } else {
                deliverResult(0, place.full_address_name);
            }
        } else
            deliverResult(1, "No address found");
    }

    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        // The message, whether a name or the error text, travels under this one key for both
        // result codes.
        bundle.putString("com.tempoegyptl.zakpro.RESULT_DATA_KEY", message);
        receiver.send(resultCode, bundle);
    }
}
