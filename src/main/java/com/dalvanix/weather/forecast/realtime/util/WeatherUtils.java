/*
 * Static helpers with one shared progress dialog as their only state. Unit conversions take the
 * service's units and return the alternative one. The icon and background lookups map the
 * forecast's icon names to drawables, with a default for anything else. Preference checks read
 * boolean keys through PreferenceHelper, and the widget methods ask AppWidgetManager for placed
 * widgets before redrawing them.
 */
package com.dalvanix.weather.forecast.realtime.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProvider;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProviderTrans;
import com.google.gson.Gson;
import com.tempoegyptl.zakpro.R;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens, services and widgets: unit conversions (the forecast comes in
 * Fahrenheit, mph, inches and hPa), icons and backgrounds for the forecast's icon names, the
 * places' ids, permissions and widget updates.
 */
public class WeatherUtils {
    /**
     * showProgressDialog always hides the previous dialog first, so at most one is tracked here.
     */
    private static ProgressDialog progressDialog;

    /**
     * The id a place's forecast is stored and requested under: "lat,lng".
     */
    public static String formatLatLng(double lat, double lng) {
        // Uses Double.toString, so 30.05 and 31.25 give "30.05,31.25"; saving and lookup must
        // build the id from the same doubles to meet.
        return lat + "," + lng;
    }

    public static WeatherEntity parseWeatherEntity(String json) {
        // Malformed JSON or a value of the wrong type makes Gson throw; the null returned instead
        // must be checked, as AlarmService does.
        try {
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // Done in double arithmetic, so 212 gives 100 and 50 gives 10 with no integer truncation.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double toFahrenheit(double celsius) {
        // The inverse: 100 gives 212.
        return celsius * 9 / 5 + 32;
    }

    public static double mphToMps(double mph) {
        // 10 mph gives 4.4704 m/s.
        return mph * 0.44704;
    }

    public static double mphToKmh(double mph) {
        // 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    public static double inchToMm(double inch) {
        // An hourly rate of 0.1 in gives 2.54 mm.
        return inch * 25.4;
    }

    public static double hpaToMmHg(double hpa) {
        // 1013 hPa gives about 759.8 mmHg.
        return hpa * 0.750062;
    }

    public static String formatNumber(long number) {
        // Uses the default locale's digits, so the same number can print in another script where
        // the locale asks for it.
        return String.format(Locale.getDefault(), "%d", number);
    }

    public static boolean isWindSpeedMps(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_WIND_SPEED_MPS", context);
    }

    public static boolean isPressureMmHg(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_PRESSURE_MMHG", context);
    }

    public static boolean isFullAddressEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on; only both off gives false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static int getWeatherIcon(String icon) {
        // A switch on a null String throws NullPointerException, so null is replaced first and
        // then takes the default like any unknown name, "cloudy" included.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            case "rain":
                return R.drawable.ic_rain;
            case "sleet":
                return R.drawable.ic_sleet;
            case "snow":
                return R.drawable.ic_snow;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            default:
                return R.drawable.ic_cloudy;
        }
    }

    public static int getBackgroundResource(String icon) {
        // Several names share a background; null and unknown names fall to bg1.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_night;
            case "partly-cloudy-day":
            case "cloudy":
            case "wind":
            case "fog":
                return R.drawable.bg_cloudy;
            case "rain":
            case "sleet":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            default:
                return R.drawable.bg1;
        }
    }

    public static String getSummaryText(String summary, Context context) {
        // Null is replaced so a %s argument never prints the word "null".
        return summary == null ? "" : summary;
    }

    /**
     * The compass point of a wind bearing in degrees, one of eight.
     */
    public static String getWindDirection(double bearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // The bearing is first brought into 0..359, then rounded to the nearest 45-degree sector:
        // -10 becomes 350, 350/45 = 7.78 rounds to 8, and with eight entries 8 wraps to 0.
        int index = (int) Math.round(((bearing % 360) + 360) % 360 / 45.0) % directions.length;
        return directions[index];
    }

    /**
     * The day of a forecast time (unix seconds) in the place's time zone, such as "Mon 15/12".
     */
    public static String formatDay(long time, String timeZone, Context context) {
        SimpleDateFormat format = new SimpleDateFormat("EEE dd/MM", Locale.getDefault());
        // An unknown zone id makes TimeZone fall back to GMT instead of failing.
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        // Seconds times 1000L stays in long arithmetic.
        return format.format(new Date(time * 1000L));
    }

    /**
     * The weekday name of a forecast time in the place's time zone, or "Today" for today's date
     * there.
     */
    public static String formatDayName(long time, String timeZone, Context context) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        day.setTimeZone(TimeZone.getTimeZone(timeZone));
        // Both dates are formatted in the place's zone, so "today" follows the place's calendar,
        // not the device's.
        if (day.format(new Date(time * 1000L)).equals(day.format(new Date())))
            return context.getString(R.string.today);
        SimpleDateFormat name = new SimpleDateFormat("EEEE", Locale.getDefault());
        name.setTimeZone(TimeZone.getTimeZone(timeZone));
        return name.format(new Date(time * 1000L));
    }

    public static boolean hasLockScreenPermission(Context context) {
        // Before Android M the overlay permission came with installation, so only newer systems
        // need the settings check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen for drawing over other apps; the answer comes back as request 1102.
     */
    public static void requestLockScreenPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 1102);
    }

    public static void showProgressDialog(Context context, String message) {
        // Hiding first keeps an older dialog from being left on screen with nothing referring to
        // it.
        hideProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static void hideProgressDialog() {
        // dismiss can throw once the dialog's window is gone; the error is ignored and the field
        // is cleared either way.
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        progressDialog = null;
    }

    public static void setFullScreen(Activity activity, boolean fullScreen) {
        if (fullScreen)
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Makes a dialog's view widthPercent of the screen wide and height high.
     */
    public static void setDialogSize(Context context, View view, int widthPercent, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet attached has no params, so a fresh pair is made.
        if (params == null)
            params = new ViewGroup.LayoutParams(0, 0);
        // Multiplying before dividing keeps small percentages from truncating to 0: a 1080 px
        // screen at 90 gives 972.
        params.width = ScreenUtils.getScreenWidth(context) * widthPercent / 100;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void replaceFragment(FragmentManager manager, String tag, Fragment fragment, int containerId) {
        // commit throws IllegalStateException if the activity has already saved its state.
        manager.beginTransaction().replace(containerId, fragment, tag).commit();
    }

    public static void loadBackground(Activity activity, int resId, ImageView view) {
        view.setImageResource(resId);
    }

    public static String readAssetFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are collected before decoding, so a multi-byte UTF-8 character split across
            // two reads still decodes whole; read returns -1 at the end, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset or a read error returns a zero-length string instead of throwing.
            return "";
        }
    }

    /**
     * Runs while the first-run settings are not done: keeps the default settings as the stored
     * ones, so screens that read KEY_SETTINGS show what the settings screen shows.
     */
    public static void prepareFirstLaunch(Context context) {
        // Writes only when nothing is stored yet, so settings already saved are never overwritten.
        if (PreferenceHelper.getStringKey("KEY_SETTINGS", context) == null)
            PreferenceHelper.saveObjectSPR(new com.dalvanix.weather.forecast.realtime.models.Settings(), "KEY_SETTINGS", context);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android O this list holds only the caller's own services, which is enough for
        // finding one of the app's own classes.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses can return null, which is checked before looping.
        if (manager.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                if (process.processName.equals(packageName))
                    return true;
            }
        }
        return false;
    }

    public static void updateWidgets(Context context) {
        update(context, new WidgetProvider());
    }

    public static void updateTransWidgets(Context context) {
        update(context, new WidgetProviderTrans());
    }

    /**
     * Redraws every widget of both kinds.
     */
    public static void refreshWidgets(Context context) {
        updateWidgets(context);
        updateTransWidgets(context);
    }

    private static void update(Context context, WidgetProviderTrans provider) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // getClass gives the runtime class, so each kind looks up only its own placed widgets;
        // with none placed, onUpdate is not called.
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider.getClass()));
        if (ids.length > 0)
            provider.onUpdate(context, manager, ids);
    }
}
