/*
 * Shows the first-launch settings screen for units, time format, lock screen and notifications, or
 * skips straight to MainActivity when an earlier run has already stored the remember flag. Each
 * toggle writes into one Settings object held by the activity. Nothing is stored until Done is
 * tapped; Done then persists that object along with separate per-key copies, sets or clears the
 * alarms, and finishes. While the screen is open, an IP-based location lookup can preset
 * Fahrenheit and miles for countries in the CountryUnits lists. Each cancel method rebuilds the
 * same service intent and request codes that its schedule method used, so the two must stay in
 * step.
 */
package com.dalvanix.weather.forecast.realtime.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.LocationNetwork;
import com.dalvanix.weather.forecast.realtime.models.Settings;
import com.dalvanix.weather.forecast.realtime.network.LocationFetcher;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.util.CountryUnits;
import com.dalvanix.weather.forecast.realtime.util.NotificationChecker;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;

import java.util.Calendar;

public class SettingActivity extends BaseActivity {

    private ToggleButton distanceToggle, temperatureToggle, timeFormatToggle, lockScreenToggle;
    /**
     * Collects the user's choices in memory only; toggle listeners and the IP lookup both write
     * here, and the Done handler is the only place it is saved.
     */
    private Settings settings = new Settings();
    /**
     * Set once a location response has been parsed, so onResume stops asking for the country
     * again.
     */
    private boolean countryUnitsApplied = false;
    private NotificationChecker notificationChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set before the redirect check, and the method returns right after a
        // redirect, so the views and listeners below are set up only on a first launch.
        setContentView(R.layout.activity_setting);
        if (redirectIfRemembered())
            return;
        notificationChecker = new NotificationChecker(getActivityContext());
        final TextView tvDone = (TextView) findViewById(R.id.tvDone);
        distanceToggle = (ToggleButton) findViewById(R.id.tgDistance_setting);
        temperatureToggle = (ToggleButton) findViewById(R.id.tgTemperature_setting);
        timeFormatToggle = (ToggleButton) findViewById(R.id.tg_format_time_setting);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        ToggleButton tgDailyNotification = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ToggleButton tgOngoingNotification = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);
        assert temperatureToggle != null;
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.isTemperatureF = b;
            }
        });
        assert distanceToggle != null;
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.isDistanceKm = b;
            }
        });
        assert timeFormatToggle != null;
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.isTimeFormat12 = b;
            }
        });
        // When switched on without the overlay permission, the permission screen is opened, but
        // the setting is still recorded as on; onActivityResult turns it back off if the
        // permission was not granted.
        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b && !WeatherUtils.hasLockScreenPermission(SettingActivity.this)) {
                    WeatherUtils.requestLockScreenPermission(SettingActivity.this);
                }
                settings.isLockScreen = b;
            }
        });
        tgDailyNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.isDailyNotification = b;
            }
        });
        tgOngoingNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                settings.isOngoingNotification = b;
            }
        });
        // With notifications disabled, these two toggles ignore taps, so their settings fields
        // keep whatever value they started with.
        if (notificationChecker.isNotificationEnabled()) {
            tgDailyNotification.setClickable(true);
            tgOngoingNotification.setClickable(true);
        } else {
            tgDailyNotification.setClickable(false);
            tgOngoingNotification.setClickable(false);
        }

        assert tvDone != null;
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivityContext(), MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.animator.slidein_left, R.animator.slideout_left);
                // Besides the whole Settings object, each choice is also stored under its own key,
                // mostly as the strings "true" or "false" built by concatenation, so anything
                // reading a single key sees the same values.
                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getActivityContext());
                // This value is what redirectIfRemembered reads on later launches to skip this
                // screen.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getAppContext());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getAppContext());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getAppContext());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getAppContext());
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getActivityContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getActivityContext());
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                // Alarms are only changed when notifications are enabled; otherwise the existing
                // alarm state is left as it was and a toast is shown instead.
                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleDailyAlarms();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                if (notificationChecker.isNotificationEnabled()) {
                    if (settings.isOngoingNotification) {
                        scheduleOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(getActivityContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
                // The forecast modes are reset only after the new settings are written.
                ForecastMode.DAILY.reset();
                ForecastMode.HOURLY.reset();
                ForecastMode.CURRENT.reset();
                SettingActivity.this.finish();
            }
        });
    }

    /**
     * Returns true when the screen was skipped; in that case this activity has already called
     * finish() and started MainActivity. Boolean.parseBoolean gives true only for "true" ignoring
     * case, so any other stored value, or null, counts as a first launch and runs
     * prepareFirstLaunch instead.
     */
    public boolean redirectIfRemembered() {
        boolean isRemember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER",
                SettingActivity.this));
        if (isRemember) {
            Intent intent = new Intent(SettingActivity.this, MainActivity.class);
            // Clears any activities above an existing MainActivity in the task rather than
            // stacking a new screen on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A location passed in by a widget is forwarded along with a flag marking that it came
            // from a widget.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                intent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                intent.putExtra("KEY_HAS_WIDGET", true);
            }
            // The no-animation flag together with overridePendingTransition(0, 0) makes the
            // hand-off to MainActivity appear without a transition.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
            finish();
        } else {
            WeatherUtils.prepareFirstLaunch(getActivityContext());
        }
        return isRemember;
    }

    @Override
    public void onSuccess(final RequestType requestType, final String response, String id) {
        super.onSuccess(requestType, response, id);
        // Only IP-location responses that mention country_code are handled; every other request
        // type is left to the base class.
        if (requestType
                .equals(RequestType.CURRENT_LOCATION_IP) && response.contains("country_code")) {
            try {
                Gson gson = new Gson();
                JsonObject jsonObj = gson.fromJson(response, JsonObject.class);
                String countryCode = ((LocationNetwork) gson.fromJson(jsonObj, new TypeToken<LocationNetwork>() {
                }.getType())).country_code;
                // The flag is set after parsing succeeds but before any match is found, so a
                // country that appears in neither list still ends the lookups. If parsing throws,
                // the catch leaves the flag false and the next resume tries again.
                countryUnitsApplied = true;
                // Units are only moved toward Fahrenheit and miles, never back. For example, a
                // country code found in both lists checks the temperature toggle and unchecks the
                // distance toggle, while a code found in neither list changes nothing. A null code
                // matches nothing, because equals(null) returns false.
                for (int i = 0; i < CountryUnits.FAHRENHEIT_COUNTRIES.length; i++) {
                    if (CountryUnits.FAHRENHEIT_COUNTRIES[i].equals(countryCode)) {
                        settings.isTemperatureF = true;
                        // setChecked also fires the toggle listener, which sets the same field
                        // again.
                        temperatureToggle.setChecked(true);
                        break;
                    }
                }
                for (int i = 0; i < CountryUnits.MILES_COUNTRIES.length; i++) {
                    if (CountryUnits.MILES_COUNTRIES[i].equals(countryCode)) {
                        // Miles are stored as isDistanceKm being false, so unchecking the toggle
                        // selects miles.
                        settings.isDistanceKm = false;
                        distanceToggle.setChecked(false);
                        break;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on each resume, including after returning from the overlay permission screen,
        // until the country's units have been applied once.
        if (!countryUnitsApplied)
            new LocationFetcher(this).requestLocationByIp(SettingActivity.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void scheduleOngoingNotification() {
        Intent intent = new Intent(getActivityContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(Context.ALARM_SERVICE);
        // Request code 0 identifies this alarm. cancelOngoingNotification must build the same
        // service intent with the same code.
        PendingIntent alarmIntent = PendingIntent.getService(getActivityContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // The first run is now, then it repeats every 30 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, alarmIntent);
    }

    /**
     * FLAG_CANCEL_CURRENT builds a fresh PendingIntent. AlarmManager.cancel still removes the
     * earlier alarm because it matches by an equal intent and the same request code, not by object
     * identity.
     */
    private void cancelOngoingNotification() {
        Intent intent = new Intent(getActivityContext(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getService(getActivityContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
    }

    /**
     * Sets three separate daily alarms at 06:00, 12:00 and 18:00. Their request codes, 111, 112
     * and 113, keep each alarm from replacing the others, and cancelDailyAlarms relies on the same
     * codes. For example, if this runs at 14:30, the 06:00 and 12:00 alarms first fire tomorrow
     * and the 18:00 alarm fires today.
     */
    private void scheduleDailyAlarms() {
        scheduleDailyAlarm(111, 6, 0, 0);
        scheduleDailyAlarm(112, 12, 0, 0);
        scheduleDailyAlarm(113, 18, 0, 0);
    }

    private void scheduleDailyAlarm(int id, int hour, int min, int sec) {
        Intent intent = new Intent(getActivityContext(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The id is the request code, so calling this again with the same id replaces that alarm
        // instead of adding another one.
        PendingIntent alarmIntent = PendingIntent.getService(this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only hour, minute and second are set, so the date stays today. If that time has already
        // passed, the start moves to tomorrow; it then repeats daily.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * All three PendingIntents use the same AlarmService intent, so only the request codes tell
     * them apart; these codes must match the ones in scheduleDailyAlarms.
     */
    private void cancelDailyAlarms() {
        Intent intent = new Intent(SettingActivity.this, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getActivityContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getService(this, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent alarmIntent2 = PendingIntent.getService(this, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        PendingIntent alarmIntent3 = PendingIntent.getService(this, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
        alarmManager.cancel(alarmIntent2);
        alarmManager.cancel(alarmIntent3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1102: result of the overlay permission request for the lock screen
        if (requestCode == 1102) {
            // Calling setChecked(false) fires the toggle's listener, which stores isLockScreen as
            // false. Because the new value is false, the listener does not request the permission
            // again.
            if (!WeatherUtils.hasLockScreenPermission(this))
                lockScreenToggle.setChecked(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected synchronized void onCloseRequested() {
        super.onCloseRequested();
        SettingActivity.this.finish();
    }
}
