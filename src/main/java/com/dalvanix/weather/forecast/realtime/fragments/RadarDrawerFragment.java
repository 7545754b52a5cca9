/*
 * Builds the navigation drawer and its settings toggles. onCreate prepares the notification
 * checker. onCreateView inflates the layout, runs initViews and registers the unlock receiver, and
 * onDestroy unregisters it. initViews sets every toggle's starting state, from either stored
 * preference strings or a stored Settings object, and only then attaches the listeners. The
 * listeners save preferences and drive three kinds of background work: a half-hourly
 * NotificationService alarm, three daily AlarmService alarms, and the ServiceLockScreen service.
 * onResume, the unlock broadcast, the confirmation dialog and onActivityResult later change
 * toggles in code, using suppressLockToggle to keep the lock listener quiet, and drawer entry
 * clicks pass through navigateTo to an optional NavigationListener.
 */
package com.dalvanix.weather.forecast.realtime.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.Settings;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.service.ServiceLockScreen;
import com.dalvanix.weather.forecast.realtime.util.AppActions;
import com.dalvanix.weather.forecast.realtime.util.LockScreenManager;
import com.dalvanix.weather.forecast.realtime.util.NotificationChecker;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.util.navigation.NavigationTarget;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProvider;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProviderTrans;
import com.tempoegyptl.zakpro.R;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.Calendar;

/**
 * Drawer with navigation entries and toggles for units, time format, lock screen, and daily and
 * ongoing notifications. Each toggle writes to PreferenceHelper and, where needed, reschedules
 * alarms or restarts services.
 */
public class RadarDrawerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated in onCreateView and read only by initViews, so initViews must never run before
     * inflation.
     */
    private View rootView;
    /**
     * Created in onCreate, before any view exists, so initViews and the daily and ongoing
     * listeners can ask whether the app may post notifications.
     */
    private NotificationChecker notificationHelper;
    /**
     * Set to true just before a programmatic setChecked on lockScreenToggle, so its listener skips
     * its side effects once and then clears the flag.
     */
    private boolean suppressLockToggle = false;
    /**
     * Unlike the unit toggles, these three are fields because onResume, the unlock receiver, the
     * dialog callback and onActivityResult set them after initViews returns. All of those assume
     * initViews has already run.
     */
    private ToggleButton lockScreenToggle;
    private ToggleButton dailyNotifyToggle;
    private ToggleButton ongoingNotifyToggle;
    /**
     * Set from outside through setNavigationListener and may stay null.
     */
    private NavigationListener navigationListener;
    /**
     * On the unlock broadcast, the lock and daily toggles are re-synced from preferences.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This guards only the lock toggle. A changed daily value still runs its listener,
            // which schedules or cancels the daily alarms.
            suppressLockToggle = true;
            // setChecked calls the listener only when the state actually changes, so the flag is
            // cleared on the next line in every case. Left set, it would swallow the user's next
            // real tap.
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            suppressLockToggle = false;
            // The daily value is parsed from text, so anything other than "true", ignoring case,
            // reads as unchecked.
            dailyNotifyToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    public static RadarDrawerFragment newInstance() {
        // The bundle is empty, and this class never reads its arguments back.
        Bundle args = new Bundle();

        RadarDrawerFragment fragment = new RadarDrawerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is optional, and navigateTo does nothing while it is null.
     */
    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationHelper = new NotificationChecker(getActivity());
        // Opts the fragment into options-menu callbacks, although none are overridden here.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // initViews runs before the receiver is registered, so an unlock broadcast never finds the
        // toggle fields null.
        initViews();
        try {
            // Registration errors are ignored. The matching unregister is in onDestroy.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.tempoegyptl.zakpro.unlock"));
        } catch (Exception e) {
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listeners are attached by now, so a changed daily or ongoing state runs its listener
        // and schedules or cancels work just as a tap would.
        dailyNotifyToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        // If notifications are off, the ongoing listener reverts the toggle to this same stored
        // value, so the final state matches the preference.
        ongoingNotifyToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        // This uses the same guard as the unlock receiver. Without it, a stored false would open
        // the disable confirmation, and a stored true would save the preference and restart the
        // lock screen.
        suppressLockToggle = true;
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        suppressLockToggle = false;
    }

    public void initViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);

        // If the package lookup fails, the version label is left unchanged.
        try {
            // Flags 0 asks only for basic package data, which includes versionName.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            String versionLabel = getResources().getString(R.string.app_version);
            tvVersion.setText(versionLabel + " " + version);
        } catch (Exception e) {
        }

        // Every entry below is routed to onClick. The container itself has no case there, so its
        // clicks do nothing.
        LinearLayout llNavigationDrawer = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);

        ToggleButton tgTemperature = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        ToggleButton tgDistance = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        final ToggleButton tgTimeFormat = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotifyToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotifyToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        llLocation.setOnClickListener(this);
        llNavigationDrawer.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        // The radar entry is hidden, although its click case still navigates.
        llWeatherRadar.setVisibility(View.GONE);

        // The anonymous TypeToken subclass captures Settings as a java.lang.reflect.Type, which
        // getObjectSPR receives so it knows what type to rebuild.
        Type token = new TypeToken<Settings>() {
        }.getType();
        // A default Settings object is used when none is stored.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", token, getActivity());
        if (settings == null) {
            settings = new Settings();
        }

        // This flag picks where the initial state comes from. It also decides whether the unit and
        // time-format listeners do anything: when false, they neither save nor notify. All initial
        // states are applied before the listeners are attached, so they trigger nothing.
        final boolean rememberSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // The branch below overwrites the ongoing toggle's state set here. Only the daily toggle's
        // clickability survives.
        if (notificationHelper.isNotificationEnabled()) {
            dailyNotifyToggle.setClickable(true);
            ongoingNotifyToggle.setChecked(true);
        } else {
            dailyNotifyToggle.setClickable(false);
            ongoingNotifyToggle.setChecked(false);
        }

        // Example: with KEY_REMEMBER set to "true", the six stored preferences are shown. With it
        // absent or "false", the Settings object is shown, which by default means Fahrenheit off,
        // km on, 12-hour off, lock screen off and both notifications on.
        if (rememberSettings)
        {
            // These reads use the same string keys the unit and time listeners save to, so a
            // remembered choice round-trips.
            tgTimeFormat.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            tgTemperature.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            tgDistance.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotifyToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotifyToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        }
        else
        {
            tgTimeFormat.setChecked(settings.isTimeFormat12);
            tgTemperature.setChecked(settings.isTemperatureF);
            tgDistance.setChecked(settings.isDistanceKm);
            dailyNotifyToggle.setChecked(settings.isDailyNotification);
            // The Settings object is only read here. Toggles changed in this mode are never
            // written back to it.
            ongoingNotifyToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // The unit and time listeners close over rememberSettings, so the mode chosen at view
        // creation holds until the view is built again.
        tgTemperature.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings)
                {
                    if (isChecked)
                    {
                        // The value is stored as the text "true" or "false", the form parseBoolean
                        // reads back in initViews.
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", getActivity());
                    }
                    else
                    {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", getActivity());
                    }

                    // Cancelling and rescheduling makes the ongoing notification reappear with the
                    // new unit.
                    if(ongoingNotifyToggle.isChecked())
                    {
                        // Cancelling drops the alarm and removes notification 1122. Scheduling
                        // then re-creates the alarm and starts the service at once.
                        cancelNotifications();
                        scheduleNotifications();
                    }

                    // The ForecastMode listeners must be non-null by the time a toggle changes.
                    ForecastMode.temperatureUnitChange.notifyChanged();
                }
            }
        });

        tgDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings)
                {
                    if (isChecked)
                    {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "true", getActivity());
                    }
                    else
                    {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", "false", getActivity());
                    }

                    // Distance only notifies its listeners. Neither the widgets nor the ongoing
                    // notification are refreshed.
                    ForecastMode.distanceUnitChange.notifyChanged();
                }
            }
        });

        tgTimeFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings)
                {
                    if (isChecked)
                    {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", getActivity());
                    }
                    else
                    {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", getActivity());
                    }

                    ForecastMode.timeFormatChange.notifyChanged();
                    // Both widget types are told to reload, so they show the new time format.
                    refreshWidgets();
                    // Unlike the temperature case, nothing is cancelled first.
                    // scheduleNotifications replaces the alarm's PendingIntent and starts the
                    // service directly.
                    if(ongoingNotifyToggle.isChecked())
                    {
                        scheduleNotifications();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // state was set programmatically, not by the user
                if (suppressLockToggle) {
                    suppressLockToggle = false;
                    return;
                }
                // Unchecking only opens a confirmation. The preference and service change only
                // when the user confirms.
                if (!isChecked) {
                    confirmDisableLockScreen();
                } else {
                    // Without overlay permission the toggle stays checked while permission is
                    // requested. The outcome is handled in onActivityResult.
                    if (WeatherUtils.hasLockScreenPermission(getActivity())) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        enableLockScreen();
                    } else {
                        WeatherUtils.requestLockScreenPermission(getActivity());
                    }
                }
            }
        });

        dailyNotifyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // With notifications disabled the toggle still flips on screen, but nothing is
                // saved or scheduled.
                if (notificationHelper.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
                    }
                } else {
                    // The toggle is not reverted here, so on screen it can differ from the saved
                    // value until onResume or an unlock broadcast reads the preference again.
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        ongoingNotifyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This check runs on every change, including the revert below. There, setChecked
                // with the stored value calls this listener once more, and that nested call finds
                // the state already matching, so it ends there.
                if (notificationHelper.isNotificationEnabled()) {
                    if (isChecked) {
                        // Work is scheduled before the flag is saved, so if scheduling throws, the
                        // preference keeps its old value.
                        scheduleNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    // Nothing is saved or scheduled, so the toggle goes back to the stored state.
                    buttonView.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * This asks both widget providers to refresh their flipper data. With no widgets placed, the
     * id arrays are empty.
     */
    private void refreshWidgets() {
        // Each notifyAppWidgetViewDataChanged call makes the adapter_view_flipper collection in
        // every listed widget reload its data from its RemoteViews factory.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getActivity());
        ComponentName widget = new ComponentName(getActivity(), WidgetProvider.class);
        int[] appWidgetIds = widgetManager.getAppWidgetIds(widget);
        widgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.adapter_view_flipper);

        // The same steps run for WidgetProviderTrans, whose widgets use the same flipper id.
        AppWidgetManager widgetManager2 = AppWidgetManager.getInstance(getActivity());
        ComponentName widget2 = new ComponentName(getActivity(), WidgetProviderTrans.class);
        int[] appWidgetIds2 = widgetManager2.getAppWidgetIds(widget2);
        widgetManager2.notifyAppWidgetViewDataChanged(appWidgetIds2, R.id.adapter_view_flipper);
    }

    /**
     * The service is started on every call. The lock screen itself is started only if it is not
     * already running.
     */
    private void enableLockScreen() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent serviceIntent = new Intent(getActivity(), ServiceLockScreen.class);
        // Calling startService on a service that is already running only delivers another start
        // request, so repeated enables do not create a second instance.
        getActivity().startService(serviceIntent);
        if (!LockScreenManager.getInstance().isRegistered(getActivity())) {
            LockScreenManager.getInstance().register(getActivity());
        }
    }

    private void confirmDisableLockScreen() {
        // cancelable(false) blocks the back key and taps outside the dialog, so exactly one of the
        // two callbacks runs. The toggle therefore never stays unchecked while the preference
        // still says the lock screen is on.
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        // The user has already unchecked the toggle, so only the service and the
                        // preference change here.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction which) {
                        // The flag must be set first. Otherwise the listener would treat this as
                        // the user switching it on, saving the preference and starting the lock
                        // screen again.
                        suppressLockToggle = true;
                        lockScreenToggle.setChecked(true);
                    }
                })
                .build().show();
    }

    /**
     * Request code 0 and this intent must match cancelNotifications for the cancel to hit the same
     * alarm. The trigger is now, so the service runs at once and then every half hour, and it is
     * also started directly.
     */
    private void scheduleNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT discards any existing PendingIntent for this intent and code, so
        // each call hands AlarmManager a fresh one.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Example: called at 14:05, the alarm fires at 14:05, then around 14:35, 15:05 and so on.
        // RTC_WAKEUP wakes the device for each alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // cancel matches alarms by intent and request code, so this newly built PendingIntent
        // finds the alarm that was set with code 0.
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        // Also removes any notification currently shown under id 1122.
        NotificationManagerCompat.from(getActivity()).cancel(1122);
    }

    /**
     * Cancelling first keeps a reschedule from stacking duplicates. Codes 111 to 113 must match
     * cancelDailyAlarms.
     */
    private void scheduleDailyAlarms() {
        cancelDailyAlarms();
        // Example: the three alarms fire daily at 06:00, 12:00 and 18:00. Each needs its own
        // request code because the intents are otherwise identical and would replace one another.
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /**
     * The trigger is the next time of day at the given hour: today, or tomorrow once it has passed,
     * since AlarmManager fires a trigger already in the past at once.
     */
    private void scheduleAlarm(int requestCode, int hour, int minute, int sec) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(), requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        // Fields not set here, such as the date and the milliseconds, keep their current values,
        // so each trigger falls within a second after the whole hour.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, sec);
        // Example: at 13:20, hour 12 gives 12:00:00 today, which has passed, so the trigger moves
        // to tomorrow at 12:00. Hour 18 stays today at 18:00.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // INTERVAL_DAY then repeats the alarm at the same time on each following day.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    private void cancelDailyAlarms() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        // All three use the same intent, so only the request code tells them apart, and each one
        // must be cancelled separately.
        PendingIntent pendingIntent1 = PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent1);
        PendingIntent pendingIntent2 = PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent2);
        PendingIntent pendingIntent3 = PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent3);
    }

    private void navigateTo(NavigationTarget target) {
        if (navigationListener != null) {
            navigationListener.onNavigate(target);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the overlay permission request
        if (requestCode == 1102) {
            // The grant is checked again directly, and resultCode is not consulted.
            if (!WeatherUtils.hasLockScreenPermission(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                // The flag is set first so that unchecking does not open the disable confirmation.
                // The preference was never set to on along this path, so nothing needs undoing.
                suppressLockToggle = true;
                lockScreenToggle.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                enableLockScreen();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Errors are ignored, including when registration had failed.
        try {
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Entries that leave the drawer for an outside action pass a null target, so the listener
        // must accept null.
        switch (view.getId()) {
            case R.id.llLocation:
                navigateTo(NavigationTarget.MANAGER_LOCATION);
                break;
            case R.id.llShare:
                // The listener hears about the selection first, and only then does the outside
                // action start.
                navigateTo(null);
                AppActions.shareApp(getActivity());
                break;
            case R.id.llHome:
                navigateTo(NavigationTarget.HOME);
                break;
            case R.id.llRate:
                navigateTo(null);
                AppActions.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                navigateTo(null);
                AppActions.openDeveloperPage(getActivity());
                break;
            case R.id.llRemoveAds:
                navigateTo(null);
                AppActions.openStoreListing(getActivity());
                break;
            case R.id.llWeatherRadar:
                navigateTo(NavigationTarget.WEATHER_FORECAST);
                break;
        }
    }

    /**
     * Receives drawer selections. The target may be null.
     */
    public interface NavigationListener {
        /**
         * Called from navigateTo for each handled drawer click. It receives null for share, rate,
         * more apps and remove ads.
         */
        void onNavigate(NavigationTarget target);
    }
}
