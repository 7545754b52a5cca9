/*
 * Renders a home-screen weather widget for one saved address and handles its next, previous and
 * refresh buttons. onUpdate loads the unit and time-format preferences into fields, then calls
 * updateWidget for each widget id. updateWidget asks WidgetNavigator for the widget's address and
 * weather, then fills either the full or the empty layout. Button taps come back as broadcasts to
 * this provider, and onReceive routes them by an extra. Refresh state lives in static collections
 * of WidgetStateStore, shared with the service that startRefreshService launches.
 */
package com.dalvanix.weather.forecast.realtime.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.dalvanix.weather.forecast.realtime.activities.SettingActivity;
import com.dalvanix.weather.forecast.realtime.util.TimeFormatter;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.service.WidgetTransService;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Unit and format fields start at Celsius and 12-hour, and loadPreferences overwrites them on
 * every onUpdate before any widget is drawn.
 */
public class WidgetProviderTrans extends AppWidgetProvider {
    private WidgetNavigator navigator;
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private String distanceUnit = "Kmh";
    private int addressCount = 0;

    /**
     * Builds one widget's RemoteViews and pushes them to the manager; reads timeFormat and
     * temperatureUnit, so loadPreferences must run first.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (this.navigator == null) {
            this.navigator = new WidgetNavigator();
        }

        // The navigator gets 1 when the current-location preference is off and 0 when it is on or
        // unset.
        boolean currentLocationOff = !PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address address = this.navigator.getAddressForWidget(context, currentLocationOff ? 1 : 0, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        // With no address the empty layout is used instead, and it carries its own click target to
        // the settings screen.
        if (address == null) {
            views = this.buildEmptyViews(context, appWidgetId);
        } else {
            boolean isRefreshing = false;
            // This lat/lng key is used only to check whether a refresh for this location is
            // already under way.
            String locationKey = WeatherUtils.formatLatLng(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());

            WeatherEntity weather = navigator.getWeather(
                    context,
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng()
            );
            String dayInWeek = TimeFormatter.formatToday(context, "EEE") + " " + TimeFormatter.formatDate(context);
            // Device offset in milliseconds with daylight saving added when active: a zone at +2h
            // observing DST gives 7200000 + 3600000 = 10800000.
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offset += TimeZone.getDefault().getDSTSavings();
            }

            // The 24-hour pattern is the default and is replaced when the format is 12h.
            String t = TimeFormatter.formatCurrentTime(offset, "HH:mm");
            if (this.timeFormat.equals("12h")) {
                t = TimeFormatter.formatCurrentTime(offset, "hh:mm a");
            }

            views.setTextViewText(R.id.tv_date_time, t);
            views.setTextViewText(R.id.tv_day_widget, dayInWeek);
            views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
            if (weather != null) {
                int originOffset = 0;
                String currentTimeStr = "";

                // The forecast's offset is given in hours: "5.5" becomes 5.5 × 3600000 = 19800000
                // ms. If parsing fails, the value stays 0 and the error is logged.
                try {
                    originOffset = (int) (Float.parseFloat(weather.getOffset()) * 60.0F * 60.0F * 1000.0F);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                // the device offset is used whenever it differs from the forecast's offset
                if (originOffset != offset) {
                    originOffset = offset;
                }

                currentTimeStr = TimeFormatter.formatCurrentTime(offset, "HH:mm");
                if (this.timeFormat.equals("12h")) {
                    currentTimeStr = TimeFormatter.formatCurrentTime(offset, "hh:mm a");
                }

                // Both times are cut to year, month, day and hour in the device offset. A reading
                // taken at 14:05 matches a current time of 14:50 on the same day, but not one of
                // 15:02.
                String currentDateInHour = TimeFormatter.formatCurrentTime(offset, "yyMMddHH");
                String forecastDateInHour = TimeFormatter.formatTime(
                        weather.getCurrently().getTime() * 1000L, offset, "yyMMddHH"
                );
                // The current-conditions block is used only when it falls in the present hour.
                // Otherwise the hourly list is searched for the hour that matches.
                if (forecastDateInHour != null && currentDateInHour.equals(forecastDateInHour)) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(
                            R.id.tv_summary_widget,
                            WeatherUtils.getSummaryText(weather.getCurrently().getSummary(), context)
                    );
                    views.setImageViewResource(
                            R.id.iv_weather_status_widget,
                            WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon())
                    );
                    // In Celsius mode the temperature is rounded, passed through
                    // fahrenheitToCelsius, and rounded again. A reading of 68.4 is converted as
                    // 68. In Fahrenheit mode it is only rounded.
                    if (this.temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(
                                WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature()))
                        ));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weather.getCurrently().getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    // Clears any bitmap in the background image view.
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                } else {
                    // The loop stops at the first hourly entry whose hour key equals the current
                    // one and skips null entries. If nothing matches, summary, icon and
                    // temperature are left as the layout provides them.
                    List<DataHour> hours = weather.getHourly().getData();
                    boolean hourFound = false;
                    DataHour currentHour = null;

                    for (int i = 0; i < hours.size(); ++i) {
                        currentHour = hours.get(i);
                        String foreCastHour = "";
                        if (currentHour != null) {
                            foreCastHour = TimeFormatter.formatTime(
                                    currentHour.getTime() * 1000L, offset, "yyMMddHH"
                            );
                            if (currentDateInHour.equals(foreCastHour)) {
                                hourFound = true;
                                break;
                            }
                        }
                    }

                    if (hourFound) {
                        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                        views.setTextViewText(
                                R.id.tv_summary_widget,
                                WeatherUtils.getSummaryText(currentHour.getSummary(), context)
                        );
                        views.setImageViewResource(
                                R.id.iv_weather_status_widget,
                                WeatherUtils.getWeatherIcon(currentHour.getIcon())
                        );
                        if (this.temperatureUnit.equals("C")) {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(
                                    WeatherUtils.fahrenheitToCelsius(Math.round(currentHour.getTemperature()))
                            ));
                            views.setTextViewText(R.id.tv_temperature_type, "O C");
                        } else {
                            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(currentHour.getTemperature()));
                            views.setTextViewText(R.id.tv_temperature_type, "O F");
                        }

                        views.setImageViewBitmap(R.id.iv_background_widget, null);
                        // Only in this hourly branch does data older than 1800000 ms, which is 30
                        // minutes, trigger a background refresh.
                        if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L) {
                            this.startRefreshService(context, address);
                        }
                    }
                }
            } else {
                // No weather is stored. A refresh starts unless this location key is already
                // listed as refreshing, and isRefreshing makes the spinner show during this draw.
                if (!WidgetStateStore.refreshingAddressIds.contains(locationKey)) {
                    isRefreshing = true;
                    this.startRefreshService(context, address);
                }

                // Placeholders fill every weather field so nothing from an earlier render stays
                // visible.
                views.setTextViewText(R.id.tv_address_widget, "--");
                views.setTextViewText(R.id.tv_summary_widget, "--");
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
                views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundResource(""));
                views.setTextViewText(R.id.tv_temperature_widget, "");
                views.setTextViewText(R.id.tv_temperature_type, "");
            }

            // Each button gets a broadcast back to this provider. The action in each intent is
            // unique per button and widget, so their PendingIntents don't replace one another.
            PendingIntent pendingIntent = this.createActionIntent(context, appWidgetId, "WIDGET_NEXT");
            PendingIntent pendingIntentPrevious = this.createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = this.createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
            views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntent);
            views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isWidgetRefreshing(appWidgetId));
            // The stored refreshing mark picks between the static refresh icon and the animated
            // one.
            if (WidgetStateStore.isWidgetRefreshing(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // A refresh started in this very call also shows the animation, even without a stored
            // mark.
            if (isRefreshing) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // The widget id is set as the action so each widget keeps its own PendingIntent; with
            // request code 0 and FLAG_UPDATE_CURRENT, intents with the same action would share one
            // and overwrite its extras.
            Intent i = new Intent(context, SettingActivity.class);
            i.setAction(String.valueOf(appWidgetId));
            i.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            views.setOnClickPendingIntent(
                    R.id.ll_widget, PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
            );
        }

        // Whichever layout was built, full or empty, is pushed for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Each preference is stored as a string. Boolean.parseBoolean returns true only for "true",
     * ignoring case, so a missing value means 24h, Celsius and Mph.
     */
    public void loadPreferences(Context context) {
        boolean use12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (use12Hour) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        boolean useFahrenheit = Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)
        );
        if (useFahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

        boolean useKm = Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context)
        );
        if (useKm) {
            this.distanceUnit = "Kmh";
        } else {
            this.distanceUnit = "Mph";
        }
    }

    /**
     * Layout for a widget with no address: today's label and the device clock, formatted by
     * UtilsLib rather than the offset used in updateWidget. Tapping it opens SettingActivity with
     * the widget id as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String dayName = TimeFormatter.formatToday(context, "EEE") + " " + TimeFormatter.formatDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, dayName);
        if (this.timeFormat.equals("12h")) {
            dayName = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
            views.setTextViewText(R.id.tv_time_widget_empty, dayName);
        } else {
            dayName = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
            views.setTextViewText(R.id.tv_time_widget_empty, dayName);
        }

        Intent configIntent = new Intent(context, SettingActivity.class);
        configIntent.setAction(String.valueOf(appWidgetId));
        configIntent.putExtra("appWidgetId", appWidgetId);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(
                context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        views.setOnClickPendingIntent(R.id.ll_widget_empty, configPendingIntent);
        return views;
    }

    /**
     * The extras carry the widget id and the button name, and onReceive reads them back from this
     * intent. The action makes the intent unique per button and widget despite request code 0.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String buttonId) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("com.rainforecast.weatherWIDGET_ACTION", buttonId);
        intent.setAction(buttonId + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The service that refreshes this kind of widget.
     */
    protected Class<?> getServiceClass() {
        return WidgetTransService.class;
    }

    /**
     * The Address travels to the service as an extra, next to a WIDGET_REFRESH marker.
     */
    public void startRefreshService(Context context, Address address) {
        Intent intent = new Intent(context, getServiceClass());
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        context.startService(intent);
    }

    @Override
    public void onEnabled(Context context) {
        // The service starts with no extras when the first widget of this provider is added; a
        // failure to start is logged and ignored.
        super.onEnabled(context);

        try {
            Intent intent = new Intent(context, getServiceClass());
            context.startService(intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // State is cleared before the service is stopped, and the service is stopped only if
            // it is reported running; super is called last.
            WidgetStateStore.clearStoredState(context);
            if (WeatherUtils.isServiceRunning(context, getServiceClass())) {
                Intent intent = new Intent(context, getServiceClass());
                context.stopService(intent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // addressCount is set from the saved address list before preferences are loaded.
        this.addressCount = ApplicationModules.getAddressList(context).size();
        this.loadPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            // Each widget is wrapped on its own, so an exception in one leaves the others updated.
            try {
                this.updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches the standard widget broadcasts such as update, enabled
        // and disabled. The custom button handling below runs only for intents whose extras carry
        // a non-empty action.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle args = intent.getExtras();
            String action = "";
            int appWidgetId = -1;
            if (args.containsKey("com.rainforecast.weatherWIDGET_ACTION")) {
                action = String.valueOf(args.getString("com.rainforecast.weatherWIDGET_ACTION", ""));
            }

            if (args.containsKey("appWidgetId")) {
                // The id stays -1 if the key is missing.
                appWidgetId = args.getInt("appWidgetId", 0);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (this.navigator == null) {
                    this.navigator = new WidgetNavigator();
                }

                if (action.equals("WIDGET_NEXT")) {
                    this.navigator.showNextAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_PREVIOUS")) {
                    this.navigator.showPreviousAddress(context, appWidgetId);
                }

                if (action.equals("WIDGET_REFRESH")) {
                    // The widget's stored address id, "" if none is saved, is dropped from
                    // refreshingAddressIds and recorded as this widget's refreshing mark. redrawn
                    // widgets then show the spinner before the service starts.
                    String addressId = WidgetStateStore.getWidgetAddress(context, appWidgetId);
                    if (WidgetStateStore.refreshingAddressIds.contains(addressId)) {
                        WidgetStateStore.refreshingAddressIds.remove(addressId);
                    }

                    WidgetStateStore.markWidgetRefreshing(appWidgetId, addressId);
                    WeatherUtils.refreshWidgets(context);
                    // The service is started only if the stored id matches a saved address.
                    Address address = this.findAddressByLocation(context, addressId);
                    if (address != null) {
                        this.startRefreshService(context, address);
                    }
                }
            }
        }
    }

    public Address findAddressByLocation(Context context, String addressId) {
        try {
            List<Address> addressArrayList = ApplicationModules.getAddressList(context);
            // The address id is expected as "lat,lng". A missing part or a non-number returns null.
            // Matching uses exact double equality, so the key must come from the same coordinate
            // values.
            String[] latLng = addressId.split("\\,");
            double lat = Double.parseDouble(latLng[0]);
            double lng = Double.parseDouble(latLng[1]);

            // The first address whose lat and lng both match is returned. An entry whose geometry
            // access throws is skipped, and null comes back when nothing matches.
            for (int i = 0; i < addressArrayList.size(); ++i) {
                try {
                    if (addressArrayList.get(i).getGeometry().getLocation().getLat() == lat
                        && addressArrayList.get(i).getGeometry().getLocation().getLng() == lng) {
                        return addressArrayList.get(i);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return null;
    }
}
