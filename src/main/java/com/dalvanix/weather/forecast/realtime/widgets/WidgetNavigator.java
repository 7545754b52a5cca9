/*
 * Each call rebuilds the place list from ApplicationModules, keeps only the places that have
 * geometry, and matches the widget's stored state against that list. getAddressForWidget finds the
 * widget's place and saves it again; showNextAddress and showPreviousAddress move one place with
 * wrap-around, save, and refresh the widgets. Matching by id first keeps a widget on the same
 * place when other places are added or removed; the stored position is used only when the id is
 * not found.
 */
package com.dalvanix.weather.forecast.realtime.widgets;

import android.content.Context;

import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Which place a widget shows: one of the home screen's places that have coordinates, kept per
 * widget in WidgetStateStore by its "lat,lng" id and its position, and stepped with next and
 * previous.
 */
public class WidgetNavigator {

    private static List<Address> widgetAddresses(Context context) {
        List<Address> addresses = new ArrayList<>();
        for (Address address : ApplicationModules.getAddressList(context)) {
            // Places without geometry are skipped because idOf reads their coordinates.
            if (address.getGeometry() != null)
                addresses.add(address);
        }
        return addresses;
    }

    private static String idOf(Address address) {
        Location location = address.getGeometry().getLocation();
        // The id is the formatted coordinates, so two places at the same coordinates share an id
        // and the first of them is the one matched.
        return WeatherUtils.formatLatLng(location.getLat(), location.getLng());
    }

    /**
     * The widget's place, found by its stored id, else by its stored position, else the first;
     * null when there is no place. The list already follows KEY_CURRENT_LOCATION, which the
     * caller's list type tells again.
     */
    public Address getAddressForWidget(Context context, int listType, int appWidgetId) {
        List<Address> addresses = widgetAddresses(context);
        if (addresses.isEmpty())
            return null;
        int position = positionOf(context, addresses, appWidgetId);
        // Saves even when nothing changed, so a stale id or an out-of-range position is
        // overwritten with the place found here.
        WidgetStateStore.saveWidgetAddress(context, appWidgetId, idOf(addresses.get(position)), position);
        return addresses.get(position);
    }

    private int positionOf(Context context, List<Address> addresses, int appWidgetId) {
        String savedId = WidgetStateStore.getWidgetAddress(context, appWidgetId);
        for (int i = 0; i < addresses.size(); i++) {
            if (idOf(addresses.get(i)).equals(savedId))
                return i;
        }
        int position = WidgetStateStore.getWidgetAddressPosition(context, appWidgetId);
        // A stored position outside the list, such as one left after places were removed, falls
        // back to 0.
        return position >= 0 && position < addresses.size() ? position : 0;
    }

    public void showNextAddress(Context context, int appWidgetId) {
        step(context, appWidgetId, 1);
    }

    public void showPreviousAddress(Context context, int appWidgetId) {
        step(context, appWidgetId, -1);
    }

    private void step(Context context, int appWidgetId, int delta) {
        List<Address> addresses = widgetAddresses(context);
        if (addresses.isEmpty())
            return;
        // Adding the size before the modulo keeps the result non-negative: with 3 places, previous
        // from 0 gives (0-1+3)%3 = 2, and next from 2 gives 0.
        int position = (positionOf(context, addresses, appWidgetId) + delta + addresses.size()) % addresses.size();
        WidgetStateStore.saveWidgetAddress(context, appWidgetId, idOf(addresses.get(position)), position);
        // Takes no widget id, so the refresh is not limited to this widget.
        WeatherUtils.refreshWidgets(context);
    }

    public WeatherEntity getWeather(Context context, double lat, double lng) {
        // Delegates to the ApplicationModules instance; the navigator keeps no weather data
        // itself.
        return ApplicationModules.getInstance().getWeatherData(context, lat, lng);
    }
}
