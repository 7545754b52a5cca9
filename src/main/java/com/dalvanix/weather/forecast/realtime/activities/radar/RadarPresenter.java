/*
 * Keeps the radar screen's current place and tells the attached RadarView what to draw. The place
 * list comes from ApplicationModules, filtered to entries with coordinates, and index points into
 * it. start, setAddress, previousPlace and nextPlace move index and then call show, which pushes
 * the address, the temperature unit and the radar page to the view. attachView must come before
 * start, since every drawing step returns quietly while no view is attached or the list is empty.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar;

import android.content.Context;

import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.AppSettings;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.network.BaseApplication;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeProvider;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the radar screen: which place the map shows (the places with coordinates, stepped
 * through with previous and next) and the map's address for that place, the stored radar kind,
 * the map size and the units.
 */
public class RadarPresenter {
    private final Context context;
    /**
     * A "lat,lng" id as made by WeatherUtils.formatLatLng, compared in start with idOf of each
     * place.
     */
    private final String addressId;
    private RadarView view;
    private final List<Address> addresses = new ArrayList<>();
    /**
     * Position in addresses of the shown place; the modulo steps below keep it within the list.
     */
    private int index;

    public RadarPresenter(Context context, String addressId) {
        this.context = context;
        this.addressId = addressId;
    }

    public void attachView(RadarView view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    /**
     * Shows the place of the address id; when no saved place has it, its coordinates alone.
     */
    public void start() {
        loadAddresses();
        // -1 marks not found; the loop keeps the last match if several places share the id.
        index = -1;
        for (int i = 0; i < addresses.size(); i++) {
            if (idOf(addresses.get(i)).equals(addressId))
                index = i;
        }
        if (index < 0) {
            index = 0;
            try {
                // Builds an unnamed place from the id's own coordinates and puts it first; if the
                // id does not split into two numbers the exception is swallowed and the first
                // saved place is shown.
                String[] latLng = addressId.split(",");
                Address address = new Address("", false);
                address.setGeometry(new Geometry(new Location(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]))));
                addresses.add(0, address);
            } catch (Exception ignored) {
            }
        }
        show();
    }

    private void loadAddresses() {
        addresses.clear();
        // Entries without geometry, such as a current location not found yet, are dropped because
        // idOf and refreshRadar need coordinates.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null)
                addresses.add(address);
        }
    }

    private static String idOf(Address address) {
        Location location = address.getGeometry().getLocation();
        return WeatherUtils.formatLatLng(location.getLat(), location.getLng());
    }

    private void show() {
        if (view == null || addresses.isEmpty())
            return;
        view.showAddress(addresses.get(index));
        // The unit is passed as an AppSettings built from "F" or "C", read fresh from the stored
        // setting.
        view.showTemperature(new AppSettings(isFahrenheit() ? "F" : "C"));
        refreshRadar();
    }

    private boolean isFahrenheit() {
        return PreferenceHelper.getBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", context);
    }

    public void refreshRadar() {
        if (view == null || addresses.isEmpty())
            return;
        Location location = addresses.get(index).getGeometry().getLocation();
        String type = RadarTypeUtils.getKind(PreferenceHelper.getRadarType(context)).toString();
        // In offline mode the view gets an HTML page with the kind's title and the coordinates
        // instead of a service URL.
        if (RadarTypeProvider.offlineMode) {
            view.loadRadar("<html><body><h1>" + RadarTypeUtils.getTypeTitle(context, type) + "</h1><p>"
                    + location.getLat() + ", " + location.getLng() + "</p></body></html>");
        } else {
            // The query carries the place, the radar kind, the map size from RadarTypeUtils and
            // both units, each read at call time, so calling this again after a settings change
            // reloads the map.
            view.loadRadar(BaseApplication.getServiceUrl("radar?lat=" + location.getLat() + "&lng=" + location.getLng()
                    + "&type=" + type + "&width=" + RadarTypeUtils.mapWidth + "&height=" + RadarTypeUtils.mapHeight
                    + "&temperature=" + (isFahrenheit() ? "F" : "C")
                    + "&distance=" + (PreferenceHelper.getBooleanSPR("KEY_KM_DISTANCE", context) ? "km" : "mi")));
        }
        // Previous and next are hidden when there is only one place.
        view.setNavButtonsVisible(addresses.size() > 1);
    }

    public void previousPlace() {
        if (addresses.isEmpty())
            return;
        // Adding size before subtracting keeps the result non-negative: with 3 places, index 0
        // goes to (0 + 3 - 1) % 3 = 2.
        index = (index + addresses.size() - 1) % addresses.size();
        show();
    }

    public void nextPlace() {
        if (addresses.isEmpty())
            return;
        // Wraps from the last place to the first: with 3 places, index 2 goes to (2 + 1) % 3 = 0.
        index = (index + 1) % addresses.size();
        show();
    }

    /**
     * Reloads the places (the list may have changed) and shows the one of this name, or the
     * first.
     */
    public void setAddress(String formattedAddress) {
        // Reloading drops any unnamed coordinates-only entry that start added.
        loadAddresses();
        index = 0;
        for (int i = 0; i < addresses.size(); i++) {
            // Case ignored; with no match index stays 0, and the last match wins when names
            // repeat.
            if (addresses.get(i).getFormatted_address().equalsIgnoreCase(formattedAddress))
                index = i;
        }
        show();
    }

    /**
     * The name of the home screen's first place.
     */
    public String getHomeAddress() {
        // Reads the list unfiltered, so with the current location on this is that entry's name, ""
        // until it is found.
        List<Address> all = ApplicationModules.getAddressList(context);
        return all.isEmpty() || all.get(0).getFormatted_address() == null ? "" : all.get(0).getFormatted_address();
    }
}
