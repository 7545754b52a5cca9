/*
 * Shows the app's navigation drawer, which has menu rows that switch screens or open store, mail,
 * radar and share actions, plus toggles for temperature unit, distance unit, time format, lock
 * screen, a daily notification and an ongoing notification. Toggle states are read from
 * preferences through PreferenceHelper, or from a stored Settings object when remembering is off.
 * Toggle listeners write the new state back, notify ForecastMode observers and schedule or cancel
 * AlarmManager alarms for NotificationService and AlarmService. The host must be a MainActivity
 * that implements NavigationDrawerCallbacks, and setUp must run before options items are handled.
 * Lock-screen state is kept in step both ways through LockStateListener and an unlock broadcast,
 * with ignoreToggleEvents marking changes made from code.
 */
package com.dalvanix.weather.forecast.realtime.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.dalvanix.lib.MailHelper;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.Settings;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.service.ServiceLockScreen;
import com.dalvanix.weather.forecast.realtime.util.AppActions;
import com.dalvanix.weather.forecast.realtime.util.LockScreenManager;
import com.dalvanix.weather.forecast.realtime.util.NotificationChecker;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.weather.LockStateListener;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProvider;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProviderTrans;
import com.tempoegyptl.zakpro.R;

import java.util.Calendar;

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockStateListener {
    /**
     * Static references set by setUp; closeDrawer and selectItem only touch the drawer once
     * drawerLayout is non-null.
     */
    public static View drawerView;
    public static DrawerLayout drawerLayout;
    /**
     * Static toggle created in setUp; onOptionsItemSelected dereferences it without a check, so
     * setUp must have run before any menu item is handled.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Position passed to NavigationDrawerCallbacks: onClick uses 0 for the location screen and 1
     * for home, which is also the default. Kept across recreation through onSaveInstanceState.
     */
    private int selectedPosition = 1;
    /**
     * True once the user has opened the drawer; it is persisted under "navigation_drawer_learned"
     * so the write happens only once.
     */
    private boolean drawerLearned;
    private View rootView;
    private NavigationDrawerCallbacks callbacks;
    private MainActivity mainActivity;
    private ToggleButton temperatureToggle;
    private ToggleButton distanceToggle, timeFormatToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle;
    private NotificationChecker notificationHelper;
    /**
     * Raised while code changes lockScreenToggle. Only that toggle's listener reads it, and the
     * listener clears it when it fires.
     */
    private boolean ignoreToggleEvents = false;
    /**
     * Receives lock-state changes made from the drawer. It is called without a null check, so
     * setLockListener must run before the lock toggle or its dialog is used.
     */
    private LockStateListener lockListener;
    private String source;

    public void setLockListener(LockStateListener l){
        lockListener = l;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes three toggles from stored preferences each time the fragment resumes, such as
        // after returning from the lock-screen permission request. Only the lock toggle's change
        // is masked. If the notification toggles change here, their listeners run and schedule or
        // cancel as usual.
        ignoreToggleEvents = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // Cleared here as well because setChecked with an unchanged value fires no listener, so
        // the listener's own reset would not run.
        ignoreToggleEvents = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationHelper = new NotificationChecker(getContext());
        drawerLearned = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // Restores the position saved by onSaveInstanceState; on a fresh start it stays 1.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        // The host must be MainActivity or this cast throws. The same reference is used in
        // onDestroy to unregister the receiver registered next.
        mainActivity = (MainActivity) getActivity();
        mainActivity.registerReceiver(unlockReceiver, new IntentFilter("com.tempoegyptl.zakpro.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate on the same activity, so the receiver does not
        // outlive the fragment.
        mainActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        setupViews();
        // Registers this fragment with MainActivity so lock changes made elsewhere reach
        // onLockStateChanged.
        mainActivity.setLockListener(this);
        return rootView;
    }

    /**
     * Resyncs the lock and daily-notification toggles from preferences when the unlock broadcast
     * arrives.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set around the lock toggle's programmatic change below, so its listener skips it.
            ignoreToggleEvents = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            ignoreToggleEvents = false;
            // Set outside the flag, so a change runs the daily toggle's listener, which schedules
            // or cancels the three daily alarms.
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    public void setupViews() {
        TextView tvVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // Reads the installed versionName for the footer. On any exception, the text view
            // keeps its layout text.
            PackageInfo pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            tvVersion.setText(getResources().getString(R.string.app_version) + " " + pi.versionName);
        } catch (Exception e) {

        }
        LinearLayout llNavi = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llFeedback = (LinearLayout) rootView.findViewById(R.id.llfeedback);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.llReportProblem);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llRemoveAds = (LinearLayout) rootView.findViewById(R.id.llRemoveAds);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);

        temperatureToggle = (ToggleButton) rootView.findViewById(R.id.tgTemperature);
        distanceToggle = (ToggleButton) rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = (ToggleButton) rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);

        llLocation.setOnClickListener(this);
        llNavi.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llFeedback.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llRemoveAds.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);

        // Settings stored under KEY_SETTINGS are read back through a Gson TypeToken. If nothing is
        // stored, a new Settings with its field defaults is used.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                new TypeToken<Settings>() {
                }.getType(), getContext());

        if (settings == null) {
            settings = new Settings();
        }
        // Read once here. It decides where the initial states come from and whether the unit and
        // format listeners persist anything, until setupViews runs again.
        final boolean rememberSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // The daily toggle accepts taps only if app notifications are enabled at the moment the
        // views are set up.
        if (notificationHelper.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // Initial states are set before any listener is attached below, so none of this schedules,
        // saves or notifies anything.
        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

        } else {
            timeFormatToggle.setChecked(settings.isTimeFormat12);
            temperatureToggle.setChecked(settings.isTemperatureF);
            distanceToggle.setChecked(settings.isDistanceKm);
            dailyNotificationToggle.setChecked(settings.isDailyNotification);
            ongoingNotificationToggle.setChecked(settings.isOngoingNotification);
            lockScreenToggle.setChecked(settings.isLockScreen);
        }

        // With remembering on, stores the unit as a "true" or "false" string. It then restarts the
        // repeating notification refresh, which fires at once with the new unit, and notifies
        // temperature observers. With remembering off, a tap changes only the toggle.
        temperatureToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(true),
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(false),
                                getActivity());
                    }
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotification();
                        scheduleNotification();
                    }
                    ForecastMode.temperatureUnitChange.notifyChanged();
                }
            }
        });

        // Same pattern for the distance unit, with no notification restart.
        distanceToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", String.valueOf(true),
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", String.valueOf(false),
                                getActivity());
                    }
                    ForecastMode.distanceUnitChange.notifyChanged();
                }
            }
        });

        // Same persistence for 12-hour time. Widgets get a data-changed notice, and
        // scheduleNotification sets the alarm again with an equal PendingIntent, which replaces
        // the earlier alarm, and starts the service directly.
        timeFormatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (rememberSettings) {
                    if (isChecked) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(true),
                                getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(false),
                                getActivity());
                    }
                    ForecastMode.timeFormatChange.notifyChanged();
                    updateWidgets();
                    if (ongoingNotificationToggle.isChecked()) {
                        scheduleNotification();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (ignoreToggleEvents) { // Skip a change made from code.
                    ignoreToggleEvents = false;
                } else {
                    if (!isChecked) { // Turn off...
                        confirmLockScreenOff();
                    } else {
                        // Turning on needs the permission first. Without it, only the request is
                        // made and nothing is saved, so onResume later sets the toggle back to the
                        // stored value.
                        if(WeatherUtils.hasLockScreenPermission(getActivity())){
                            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true,
                                    getActivity());
                            lockListener.onLockStateChanged(true, "LOCK_SETTINGS");
                            enableLockScreen();
                        } else {
                            WeatherUtils.requestLockScreenPermission(getActivity());
                        }
                    }
                }
            }
        });

        // Writes KEY_DAILY_NOTIFICATION as a string after scheduling or cancelling. When app
        // notifications are off, it shows a toast and leaves both the alarms and the stored value
        // unchanged.
        dailyNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (notificationHelper.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(true),
                                getActivity());
                    } else {
                        cancelAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", String.valueOf(false),
                                getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unlike the daily toggle, this state is stored as a boolean, which is the form
                // onResume reads it back in.
                if (notificationHelper.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleNotification();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true,
                                getActivity());
                    } else {
                        cancelNotification();
                        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false,
                                getActivity());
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
     * Starts ServiceLockScreen, and registers with LockScreenManager only when not already
     * registered, so enabling twice does not register twice.
     */
    private void enableLockScreen(){
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
        if(!LockScreenManager.getInstance().isRegistered(getContext())){
            LockScreenManager.getInstance().register(getContext());
        }
    }

    private void confirmLockScreenOff(){
        // Ask to confirm turn off.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming stops the service, stores false and informs the listener; the
                        // toggle is already unchecked from the user's tap.
                        getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false,
                                getActivity());
                        lockListener.onLockStateChanged(false, "LOCK_SETTINGS");
                    }
                });
        builder.setNegativeButton(getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The user had just unchecked the toggle, so setting it back to true fires
                        // the listener, which sees the flag, clears it and skips opening this
                        // dialog again.
                        ignoreToggleEvents = true;
                        lockScreenToggle.setChecked(true);
                    }
                });
        // Not cancelable, so the dialog ends only through one of the two buttons and the toggle
        // cannot stay off without the turn-off path running.
        builder.setCancelable(false);
        builder.show();
    }

    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Both widget providers show data in the view with id adapter_view_flipper. Notifying every
     * instance id of each provider makes their collection adapters reload, for example with the
     * new time format.
     */
    private void updateWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
        ComponentName widgetComponent = new ComponentName(getContext(), WidgetProvider.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
        widgetComponent = new ComponentName(getContext(), WidgetProviderTrans.class);
        widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        widgetManager.notifyAppWidgetViewDataChanged(widgetIds, R.id.adapter_view_flipper);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llLocation: {
                closeDrawer();
                // The drawer cannot be swiped open while the location screen is shown.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                // Position 0 goes to the host through selectItem, which also closes the drawer
                // because fromUser is true.
                selectItem(0, true);
                break;
            }

            case R.id.llHome: {
                selectItem(1, true);
                closeDrawer();
                break;
            }

            case R.id.llRemoveAds: {
                closeDrawer();
                AppActions.openStoreListing(getContext());
                break;
            }

            case R.id.llWeatherRadar: {
                closeDrawer();
                // The radar opens only when the context is a MainActivity; otherwise the tap just
                // closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
            }

            case R.id.llRate: {
                closeDrawer();
                AppActions.rateApp(getContext());
                break;
            }

            case R.id.llMoreApp: {
                closeDrawer();
                AppActions.openDeveloperPage(getContext());
                break;
            }

            case R.id.llfeedback: {
                closeDrawer();
                // The subject joins the localized prefix, " rnforecast" and the version_code
                // string with no space before the code.
                String subject = getString(R.string.feedback_mail_sub_str) + " rnforecast" + getString(R.string.version_code);
                String notes = getString(R.string.feedback_hint_str);
                MailHelper.sendEmail(getContext(), ForecastMode.supportEmail, subject, notes);
                break;
            }

            case R.id.llReportProblem: {
                closeDrawer();
                String subject = getString(R.string.report_incorrect_st) + " rnforecast" + getString(R.string.version_code);
                String notes = getString(R.string.report_hint_str);
                MailHelper.sendEmail(getContext(), ForecastMode.supportEmail, subject, notes);
                break;
            }

            case R.id.llShare: {
                closeDrawer();
                AppActions.shareApp(getActivity());
                break;
            }
        }
    }

    /**
     * Called by the host with the drawer fragment's container id. It stores the static drawer
     * references and builds the toggle tied to the toolbar.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment has been removed, when
                // getActivity() would be null, so the menu refresh is skipped.
                if (!isAdded()) {
                    return;
                }
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }
                // The first open marks the drawer as learned. apply() writes the preference
                // asynchronously, so the UI thread is not blocked.
                if (!drawerLearned) {
                    drawerLearned = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posted so it runs after pending layout work. It hides the toggle's drawer indicator and
        // syncs the toggle with the drawer's current open or closed state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a clear message when the host does not implement the callbacks.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem sends no callback while the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first; default handling runs only if the toggle does not
        // consume it.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, closes the drawer only for user selections, and forwards the position
     * to the host while attached.
     */
    public void selectItem(int position, boolean fromUser) {
        selectedPosition = position;
        if (drawerLayout != null && fromUser) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationItemSelected(selectedPosition);
        }
    }

    @Override
    public void onLockStateChanged(boolean isOn, String source) {
        // Mirrors a lock change made elsewhere without re-running the toggle's dialog or
        // permission logic. The given source tag is then kept in source.
        ignoreToggleEvents = true;
        lockScreenToggle.setChecked(isOn);
        ignoreToggleEvents = false;
        this.source = source;
    }

    public interface NavigationDrawerCallbacks {
        void onNavigationItemSelected(int position);
    }

    @Override
    public void onDisplaySettingChanged() {
        super.onDisplaySettingChanged();
        // Resyncs from preferences when the setting changes elsewhere. A changed state runs the
        // toggle's listener, which with remembering on writes the same value back and notifies
        // observers again.
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    @Override
    public void onUnitSettingChanged() {
        super.onUnitSettingChanged();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    @Override
    public void onTimeSettingChanged() {
        super.onTimeSettingChanged();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * The alarm is identified by request code 0 and the NotificationService intent;
     * cancelNotification builds the same PendingIntent to remove it. The service is also started
     * directly here.
     */
    private void scheduleNotification() {
        Intent notificationIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent notificationPendingIntent = PendingIntent.getService(getActivity(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        long time = Calendar.getInstance().getTimeInMillis();
        // Fires now and then every 30 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, AlarmManager.INTERVAL_HALF_HOUR, notificationPendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    private void cancelNotification() {
        Intent notificationIntent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent notificationPendingIntent = PendingIntent.getService(getActivity(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(notificationPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
        // Also removes any notification posted with id 1122, so turning off clears what is shown,
        // not just future refreshes.
        notificationManager.cancel(1122);
    }

    /**
     * Clears earlier alarms, then sets three daily alarms at 06:00, 12:00 and 18:00 under request
     * codes 111 to 113, which cancelAlarms must match.
     */
    private void scheduleDailyAlarms() {
        cancelAlarms();
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /**
     * alarmId becomes the PendingIntent request code. This keeps the three alarms apart, because
     * their intents differ only in extras, and extras do not count when PendingIntents are
     * matched.
     */
    private void scheduleAlarm(int alarmId, int alarmHour, int alarmMinute, int alarmSecond) {
        Intent weatherAlarmIntent = new Intent(getActivity(), AlarmService.class);
        // Carries the slot's hour to AlarmService, so each of the three alarms delivers its own
        // hour.
        weatherAlarmIntent.putExtra("HOUR_OF_DAY", alarmHour);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmPendingIntent = PendingIntent.getService(getActivity(), alarmId, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Only hour, minute and second are set, and the milliseconds stay at the current value.
        // AlarmManager fires a past trigger time at once, so a start time already past today
        // (06:00 and 12:00 at 14:30) moves to tomorrow.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, alarmHour);
        calendar.set(Calendar.MINUTE, alarmMinute);
        calendar.set(Calendar.SECOND, alarmSecond);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmPendingIntent);
    }

    /**
     * Rebuilds one PendingIntent per request code with an intent that is equal apart from extras.
     * AlarmManager matches on that, so all three slots are cancelled even though HOUR_OF_DAY is
     * not set here.
     */
    private void cancelAlarms() {
        Intent weatherAlarmIntent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113, weatherAlarmIntent, PendingIntent.FLAG_CANCEL_CURRENT));
    }
}
