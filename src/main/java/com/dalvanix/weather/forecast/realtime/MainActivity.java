/*
 * Home screen of a weather app. It keeps an ordered list of saved addresses that always ends with
 * an advertisement placeholder, and shows it in a view pager where list index i appears as page i
 * + 1. The current location comes from two sources: LocationService, whose broadcast makes
 * addressReceiver reload the list, and an IP lookup through LocationFetcher, whose onSuccess and
 * onError callbacks store or fall back to an address. Receivers registered in onCreate and
 * unregistered in onDestroy react to connectivity, locale, location, lock-screen and minute-tick
 * broadcasts. Child screens report back through onActivityResult by request code, and navigateBack
 * and toggleDrawer restore the home views as the fragment back stack unwinds.
 */
package com.dalvanix.weather.forecast.realtime;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.lib.ExitGuard;
import com.dalvanix.lib.SdkInitializer;
import com.dalvanix.weather.forecast.realtime.adapters.AddressPagerAdapter;
import com.dalvanix.weather.forecast.realtime.activities.BaseActivity;
import com.dalvanix.weather.forecast.realtime.activities.MyLocationActivity;
import com.dalvanix.weather.forecast.realtime.activities.radar.RadarActivity;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.util.AppActions;
import com.dalvanix.weather.forecast.realtime.util.LockScreenManager;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.dalvanix.weather.forecast.realtime.util.ScreenUtils;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.util.ads.AdSizeConfig;
import com.dalvanix.weather.forecast.realtime.custom.CustomViewPager;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.fragments.DailyFragment;
import com.dalvanix.weather.forecast.realtime.fragments.HourlyFragment;
import com.dalvanix.weather.forecast.realtime.fragments.HourlyWeatherFragment;
import com.dalvanix.weather.forecast.realtime.fragments.NavigationDrawerFragment;
import com.dalvanix.weather.forecast.realtime.models.FamousCity;
import com.dalvanix.weather.forecast.realtime.models.LocationNetwork;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.network.BaseApplication;
import com.dalvanix.weather.forecast.realtime.network.LocationFetcher;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.service.LocationService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.service.ServiceLockScreen;
import com.dalvanix.weather.forecast.realtime.weather.CirclePageIndicator;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.weather.LockStateListener;
import com.dalvanix.weather.forecast.realtime.weather.SingleClickListener;
import com.dalvanix.weather.forecast.realtime.weather.pager.PageChangeHandler;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockStateListener {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object, so a
     * newer instance is not wiped when an older one is destroyed.
     */
    public static MainActivity instance;
    private CirclePageIndicator pageIndicator;
    private Toolbar toolbar;
    /**
     * Static copy of the drawer fragment found in initViews; lockScreenReceiver calls its onResume
     * to redraw it after a lock-state broadcast.
     */
    public static NavigationDrawerFragment drawerFragment;
    private CustomViewPager viewPager;
    private AddressPagerAdapter pagerAdapter;
    /**
     * Shared by the pager adapter and PageChangeHandler, both given this list in setupPager. Paths
     * that only call notifyDataSetChanged refill it in place with clear and addAll;
     * refreshAddressList swaps in a new list and therefore rebuilds the pager.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    private LinearLayout locationLayout;
    private LinearLayout titleLayout;
    private RelativeLayout optionLayout;
    private ImageView locationImage;
    private ImageView homeImage;
    private ImageView giftImage;
    private TextView titleView;
    public HourlyFragment hourlyFragment;
    public DailyFragment dailyFragment;
    public HourlyWeatherFragment dayDetailFragment;
    private PageChangeHandler pageChangeListener;
    /**
     * Address text from the launch extra KEY_LOCATION_WIDGET; while hasWidget is true, each pager
     * rebuild and IP result scrolls to it via scrollToAddress.
     */
    private String widgetLocation;
    /**
     * Cleared when the user taps the locate button, so later refreshes stop jumping back to the
     * widget's address.
     */
    private boolean hasWidget; // open location from widget
    private ProgressDialog progressDialog;
    /**
     * Last title passed to setTitleText, put back when the fragment back stack unwinds to the home
     * pages.
     */
    private String currentTitle;
    private AlertDialog networkDialog;
    private ConnectivityManager connectivityManager;
    private LocationFetcher ipLocationRequest;
    /**
     * Zero until setBackgroundImage runs; setHomeBackground then falls back to bg1.
     */
    private int backgroundResId;
    private boolean currentLocationEnabled;
    private ImageView lockImage;
    private LinearLayout lockLayout;
    /**
     * Cached copy of the KEY_LOCK_SCREEN preference; every lock decision re-reads the preference
     * first.
     */
    private boolean lockScreenOn = false;
    /**
     * Must be set through setLockListener before the lock toggle is tapped or a 1102 result
     * arrives, since both call it directly.
     */
    private LockStateListener lockListener;
    private TextView lockTextView;
    Handler uiHandler;
    /**
     * Loaded from KEY_FIRT_SETTINGS. While true, a device with GPS off sees the GPS settings
     * dialog once at launch, and the flag is then saved as false so it does not show again.
     */
    private boolean firstSettings = false;
    /**
     * Set when the user taps the locate button. The next address broadcast or IP success that sees
     * it moves the pager to page 1 and clears it; cancelling the low-accuracy dialog or denying
     * permission also clears it.
     */
    private boolean locationRequested = false;
    private int lastPageIndex= 0;
    private AlertDialog exitDialog;

    private InterstitialAd interstitialAd;

    /**
     * Receives lock on and off changes made from this screen and from the 1102 permission result.
     */
    public void setLockListener(LockStateListener listener) {
        lockListener = listener;
    }

    /**
     * The running activity, or null when none has been created or it was destroyed.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the superclass restores no saved
        // fragment state, so every fragment starts fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        UtilsLib.preventCrashError(this);
        // Created before initViews because loadSavedAddresses may call requestIpLocation, which
        // uses this fetcher at once.
        ipLocationRequest = new LocationFetcher(this);
        configureAdSizes();
        // The receivers below are registered before any location work starts, so a broadcast from
        // LocationService is not missed.
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // add listeners
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.tempoegyptl.zakpro.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // load cities
        loadFamousCities();
        // Location is only started when online. With permission granted, a first run with GPS off
        // shows the settings dialog once; otherwise the service starts. Without permission the
        // request is made and its answer is handled in onRequestPermissionsResult.
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }
        // Brings the lock-screen service in line with the saved preference on every launch.
        updateLockScreenService();
        instance = this;
        // Needed by ensureNetworkConnected, which the network dialogs shown during initViews can
        // call.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        initViews();
        //-> ads init sdk
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked again when this runs 1.5 s later; if offline then, ads
                // are loaded instead by connectivityReceiver once a connection appears.
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    initAdsSdk();
                    loadAds();
                }
            }
        }, 1500);
        WeatherUtils.loadBackground(this, R.drawable.bg1, homeImage);
        checkProVersionPrompt();
    }

    /**
     * Counts launches in GET_PRO_APP_VERSION. Launches 1 and 2 give counts 1 and 2 and show
     * nothing; launch 3 shows the prompt and resets the count to 5, so launches 4 to 7 give 6 to 9
     * and launch 8 gives 10, showing it again, then every fifth launch after. Once
     * GET_PRO_APP_VERSION_DISABLE is true the check returns before counting.
     */
    private void checkProVersionPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false))
                    return;
                int count = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0);
                count++;
                SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", count);
                if (count > 0 && (count == 3 || count % 5 == 0)) {
                    if (count == 3) {
                        SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);
                    }
                    showProVersionDialog();
                }
            }

        }, 500);
    }

    /**
     * OK and No thanks both store the disable flag, which ends the launch prompts; Later has no
     * callback, so prompting goes on at the counter's schedule.
     */
    public void showProVersionDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        AppActions.openProVersion(getActivityContext());
                    }
                })
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    }
                })
                .build().show();
    }

    /**
     * Always returns true and always starts the service. When the GPS provider is on but the mode
     * is not high accuracy, the low-accuracy dialog is shown as well; it does not hold back the
     * service start.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showGpsDialog();
        }
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);
        return true;
    }

    /**
     * Check if location mode is high accuracy
     *
     * @return true if high accuracy mode is on, or any provider is allowed on older devices
     */
    public boolean isLocationEnabled() {
        // Starts at LOCATION_MODE_OFF so a missing setting makes the method return false; on
        // KitKat and later only the high-accuracy mode counts as enabled.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;

        } else {
            // Before KitKat any non-empty list of allowed providers counts as enabled.
            locationProviders = Settings.Secure.getString(getActivityContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Not cancelable, so the user must pick. Cancel clears locationRequested and closes the
     * progress dialog; Settings opens the location screen with code 116, handled in
     * onActivityResult.
     */
    private void showGpsDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        locationRequested = false;
                        dismissProgress();
                    }
                })
                .positiveText(R.string.settings)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        Intent dialogIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(dialogIntent, 116);
                    }

                })
                .build().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BaseApplication.activityResumed();
        refreshLockIcon();
        // Redraws the visible page each time the screen returns to the front; pagerAdapter stays
        // null until setupPager first runs.
        if (pagerAdapter != null)
            pagerAdapter.refreshPage(viewPager.getCurrentItem());
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
    }

    @Override
    protected void onStop() {
        // Leaves full-screen mode whenever the screen is no longer visible.
        WeatherUtils.setFullScreen(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        //when destroy app
        isActive = false;
        // Unregisters the same five receivers onCreate registered; isActive was set false first so
        // late IP callbacks skip their UI work.
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    private void configureAdSizes() {
        //-> set up ads size
        int screenWidth = ScreenUtils.getScreenWidth(getActivityContext());
        // The screen width goes through UtilsLib.convertPixelsToDp and 35 is added, so a converted
        // width of 360 gives an ad width of 395; the height is fixed at 220.
        int width = (int) UtilsLib.convertPixelsToDp(getActivityContext(), screenWidth);
        AdSizeConfig.width = width + 35;
        AdSizeConfig.height = 220;
    }

    @Override
    protected void onStart() {
        // Runs on every start, so the notification alarm is set again each time the screen becomes
        // visible.
        super.onStart();
        //schedule notification service
        scheduleNotification();
    }

    public void scheduleNotification() {
        // Nothing is scheduled or cancelled here when the ongoing-notification preference is off.
        boolean notificationEnabled = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (notificationEnabled) {
            Intent alarmIntent = new Intent(this, NotificationService.class);
            AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT replaces the alarm set on the previous onStart, so repeated
            // starts keep a single schedule. The first run is now, then every half hour
            // (1,800,000 ms). The service is also started directly.
            PendingIntent pending = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pending);
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale broadcast, the activity is relaunched in a new task and this one
        // finishes, so views are rebuilt with resources for the new locale. The flag is cleared
        // first so the new instance does not restart again.
        if (localeChanged) {
            localeChanged = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    private void loadAds() {
        // Called after the delayed SDK setup and on every connectivity broadcast that finds a
        // connection, so all five ad kinds are created again on each reconnect.
        if (UtilsLib.isNetworkConnect(getActivityContext())) {
            loadBannerAd();
            loadGiftAd();
            loadExitAd();
            loadBottomBanner();
            loadInterstitial();
        }
    }

    /**
     * Run once after activity created
     */
    private void initAdsSdk() {
        // Any exception from the SDK setup is logged and dropped, so an ad failure cannot stop the
        // delayed runnable in onCreate.
        try {
            SdkInitializer.init(this);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    private void showProgress(String msg) {
        try {
            // Any dialog already showing is closed first, so at most one exists. It cannot be
            // cancelled by the user and stays until dismissProgress runs from a result, error,
            // broadcast or dialog button.
            dismissProgress();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadSavedAddresses() {
        // Refilled in place from ApplicationModules, and the ad placeholder is appended or moved
        // to the end.
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdPlaceholder(addressList);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Online with current location on, an IP lookup with progress runs only when no stored
        // current address with geometry exists; offline, the network dialog is shown. The pager
        // itself is built later by the delayed setupPager in initViews.
        if (WeatherUtils.isNetworkAvailable(this) && currentLocationEnabled) {
            Address currentLocation = ApplicationModules.getCurrentAddress(getActivityContext());
            if (currentLocation != null && currentLocation.getGeometry() != null) {
            } else {
                requestIpLocation(true);
            }
        } else if (!WeatherUtils.isNetworkAvailable(this)) {
            showNetworkSettingsDialog();
        }

    }

    /**
     * Returns at once while a lookup is already running, so only one IP request is in flight. It
     * does nothing when offline. withProgress controls whether the progress dialog shows.
     */
    private void requestIpLocation(boolean withProgress) {
        if (ipLocationRequest.isRequesting())
            return;
        if (WeatherUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (withProgress)
                showProgress(getString(R.string.alert_detecting_data));
            // The answer arrives through onSuccess or onError with
            // RequestType.CURRENT_LOCATION_IP.
            ipLocationRequest.requestLocationByIp(getActivityContext());
        }
    }

    private void showNetworkSettingsDialog() {
        // Kept in networkDialog so connectivityReceiver and the 115 result can close it once a
        // connection appears. Settings calls ensureNetworkConnected, which opens Wi-Fi settings
        // only if still disconnected.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ensureNetworkConnected();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    private void setupPager() {
        try {
            // Each call makes a new adapter over the current addressList and hands the same list
            // to PageChangeHandler.
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            // The indicator dot radius is 5 dp, so at density 2.0 it is 10 px.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new PageChangeHandler(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // With the trailing placeholder, a size of 2 or more means at least one other entry,
            // so the pager opens on page 1. Any exception in setup is dropped.
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    private void scrollToAddress(String address) {
        if (viewPager != null) {
            // Compares formatted addresses ignoring case and stops at the first match. List index
            // i is page i + 1, so "london" in [Paris, London, Ad] selects page 2. With no match
            // the page does not change.
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        }
    }

    public void refreshAddressList() {
        // Builds a new list from storage with the placeholder at its end, replaces the field and
        // rebuilds the pager; called by connectivityReceiver when no IP lookup is needed.
        ArrayList<Address> addresses = new ArrayList<>(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdPlaceholder(addresses);
        if (addresses != null) {
            addressList = addresses;
            setupPager();
            if (hasWidget)
                scrollToAddress(widgetLocation);
        }
    }

    private void initViews() {
        // Read before loadSavedAddresses so the locate button and the first-run jump below use the
        // same setting.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadSavedAddresses();
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        // delay for run smoothly
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pages stay empty until this runs one second later; an IP result or address
                // broadcast that arrives first builds the pager itself because pagerAdapter is
                // still null.
                setupPager();
                if (hasWidget)
                    scrollToAddress(widgetLocation);
            }
        }, 1000);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationDrawer = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockTextView = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        // The title shows the advertisement label until a page calls setTitleText.
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftImage.setVisibility(View.GONE);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setLockListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        assert navigationDrawer != null;
        // The drawer takes 80 % of the screen width, so 1080 px gives 864 px.
        navigationDrawer.getLayoutParams().width = screenWidth * 8 / 10;
        // The locate button is only offered when current-location mode is on.
        if (useCurrentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        // add action bar - title and home as up
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Pager clicks are turned off while the drawer is open and turned back on when it
                // closes.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // listen to menu/ back button press
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDrawer();
            }
        });
        // listen to title press - jump to location choosing window
        titleLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Ignored while the drawer is open. Opens the location picker with code 110 and
                // locks the drawer closed; navigateBack and toggleDrawer set it unlocked when the
                // back stack unwinds to the home pages.
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        Intent locationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(locationIntent, 110);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else
                        showNetworkSettingsDialog();
                }
            }
        });
        // setup location layout, refresh location
        assert locationLayout != null;
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears hasWidget and marks the request so the next location result moves to page
                // 1. The progress dialog is shown only on the GPS path; without GPS the settings
                // dialog is shown, and without permission it is requested.
                hasWidget = false;
                locationRequested = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        if (isGpsEnabled()) {
                            showProgress(getString(R.string.alert_detecting_data));
                            // show progress
                            startLocationService();
                        } else
                            showGpsSettingsDialog();
                    } else
                        RuntimePermissions.requestLocationPermission(getActivityContext());
                } else
                    showNetworkSettingsDialog();
            }
        });

        // show gift button
        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Online, shows the gift ad or starts loading a new one; offline, opens Wi-Fi
                // settings with code 115.
                if (WeatherUtils.isNetworkAvailable(getActivityContext())) {
                    showGiftAd();
                } else
                    ensureNetworkConnected();
            }
        });
        // toggle lock screen
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the preference fresh. Turning on needs the lock-screen permission; if
                // missing it is requested, and the answer comes back as code 1102. Turning off
                // goes through the confirmation dialog.
                lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
                ForecastMode.isLockScreen = false;

                if (!lockScreenOn) {
                    if (WeatherUtils.hasLockScreenPermission(MainActivity.this)) {
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreen();
                    } else {
                        WeatherUtils.requestLockScreenPermission(MainActivity.this);
                    }
                } else {
                    confirmLockOff();
                }
            }
        });
        // Makes the lock icon match the saved preference before any click happens.
        refreshLockIcon();
        // if no location found, jump to location activity
        if (addressList.size() <= 1 && !useCurrentLocation) {
            // A size of 0 or 1 means no stored place besides the placeholder; with current
            // location off as well, the picker opens at once, or the network dialog when offline.
            if (WeatherUtils.isNetworkAvailable(this)) {
                Intent locationIntent = new Intent(this, MyLocationActivity.class);
                startActivityForResult(locationIntent, 110);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else
                showNetworkSettingsDialog();
        }

    }

    /**
     * The toolbar's add-location button, which opens the places screen.
     */
    public View getAddLocationButton() {
        // The view comes from the activity layout, so this only works after setContentView; each
        // call attaches a new listener to it.
        View addLocationButton = findViewById(R.id.iv_add_location);
        addLocationButton.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                openLocations();
            }
        });
        return addLocationButton;
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation runs the same path as the back button.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    private void confirmLockOff() {
        // Not cancelable, so the user must choose. Turn off saves false, switches the icon, tells
        // the listener and stops the service; Keep changes nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        //set button
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockListener.onLockStateChanged(false, "LOCK_HOME");
                stopLockScreen();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }


    private void refreshLockIcon() {
        // Called from onResume and after lock changes, so the icon follows a preference changed on
        // other screens.
        lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
        if (lockScreenOn) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setWeatherLoaded(boolean clickable) {
        // Same effect as setLocationLocked with the opposite flag: true makes the title and
        // location areas clickable.
        locationLayout.setClickable(clickable);
        titleLayout.setClickable(clickable);
    }

    public void setNavIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    public void setTitleText(String text) {
        // The text shows at once ending in an ellipsis and switches to scrolling three seconds
        // later via updateMarquee.
        titleView.setText(text);
        updateMarquee();
        currentTitle = text;
    }

    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            // A repeat limit of -1 makes the marquee repeat forever; scrolling needs single-line
            // text and selection, which initViews sets on titleView.
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Add the marquee text
     */
    public void updateMarquee() {
        // Pending marquee switches are removed before posting, so quick title changes restart the
        // three-second wait and only the last one runs. The handler is created on first use.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (uiHandler == null)
            uiHandler = new Handler();
        uiHandler.removeCallbacks(marqueeRunnable);
        uiHandler.postDelayed(marqueeRunnable, 3000);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHeaderBackground(int resId) {
        // Hides the pager, the locate button and the option row for a full-screen header;
        // navigateBack and toggleDrawer show them again.
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    public void setHomeBackground(boolean isLocating) {
        // The search background is used while locating; otherwise the remembered resource, or bg1
        // when none was set.
        if (!isLocating) {
            if (backgroundResId != 0)
                homeImage.setBackgroundResource(backgroundResId);
            else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    public void setBackgroundImage(int resId) {
        // Remembered so setHomeBackground and toggleDrawer can put it back later.
        backgroundResId = resId;
        homeImage.setImageResource(resId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks are separate ifs, not a chain. 115, 116 and 1102 are handled whatever the
        // resultCode, since they read device state; 110 and 888 need RESULT_OK.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Request codes used here: 110 location picker, 115 Wi-Fi settings, 116 location settings,
        // 888 radar, 1102 lock-screen permission.
        if (requestCode == 115) {
            // After Wi-Fi settings: if online, the network dialog closes and, on a first run with
            // current location on but GPS off, the GPS dialog is shown.
            Address address = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing())
                    networkDialog.dismiss();
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    if (useCurrentLocation && !isGpsEnabled() && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }
                // With current location on and no stored address or geometry, GPS is used when a
                // provider is on and permission is granted, otherwise the IP lookup; with an
                // address already stored, the visible page is simply redrawn.
                if ((address == null || address.getGeometry() == null) && useCurrentLocation) {
                    if (WeatherUtils.isLocationProviderEnabled(getActivityContext()) && RuntimePermissions.checkAccessLocationPermission(getActivityContext()))
                        startLocationService();
                    else
                        requestIpLocation(true);
                } else if (pagerAdapter != null)
                    pagerAdapter.refreshPage(viewPager.getCurrentItem());
            } else {
                showNetworkSettingsDialog();
            }
        }
        // When the picker reports a changed list, it is reloaded, the pager rebuilt and widgets
        // refreshed before scrolling, so the page index matches the new list.
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupPager();
                WeatherUtils.refreshWidgets(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formattedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                scrollToAddress(formattedAddress);
            }
        }
        // Whatever the user did in location settings, GPS is checked again: on starts the service
        // with progress, off falls back to the IP lookup.
        if (requestCode == 116) {
            // get user choosing
            if (isGpsEnabled()) {
                showProgress(getString(R.string.alert_detecting_data));
                // show progress
                startLocationService();
            } else
                requestIpLocation(true);
        }
        // On the answer to the lock-screen permission request: denied tells the listener lock is
        // off; granted saves the preference, switches the icon, shows a toast and starts the
        // service.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasLockScreenPermission(this)) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreen();
            }
            refreshLockIcon();
        }
        // The radar screen may return a changed list and the address to show; the list is reloaded
        // before scrolling to ADDRESS_NAME.
        if (resultCode == RESULT_OK && requestCode == 888) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("ADDRESS_NAME")) {
                // refresh latitude or longitude
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                    WeatherUtils.refreshWidgets(this);
                }
                String formattedAddress = data.getExtras().getString("ADDRESS_NAME");
                scrollToAddress(formattedAddress);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void reloadAddresses() {
        // Refilled in place; the caller must rebuild or notify the pager afterwards.
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdPlaceholder(addressList);
        // A first entry marked as the current address but lacking geometry triggers an IP lookup
        // with progress.
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null)
            requestIpLocation(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else
            locationImage.setVisibility(View.GONE);
    }

    private void dismissProgress() {
        try {
            // Safe to call when no dialog exists or it is already closed; the field is set to null
            // so the next showProgress starts fresh.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCachedAddresses() {
        try {
            // Fallback used when the IP lookup fails and nothing is stored: reads
            // Preference.getAddressList rather than ApplicationModules, then rebuilds the pager.
            // Exceptions are dropped.
            dismissProgress();
            addressList.clear();
            if (Preference.getAddressList(this) != null)
                addressList.addAll(Preference.getAddressList(this));
            ensureAdPlaceholder(addressList);
            setupPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        // A Volley network error closes any progress dialog.
        dismissProgress();
    }

    @Override
    public void onError(RequestType type, int errorCode, String errMessage) {
        super.onError(type, errorCode, errMessage);
        // Only an IP lookup failure on a live screen does more. If no stored address with geometry
        // exists, the cached list is shown and the error text toasted; otherwise the failure
        // passes silently.
        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (isActive) {
                dismissProgress();
                Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
                }.getType(), getActivityContext());
                if (address == null || address.getGeometry() == null) {
                    loadCachedAddresses();
                    UtilsLib.showToast(this, errMessage);
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType type, String result, String url) {
        // The whole handler runs in a try block, so any exception leaves the UI as it was.
        super.onSuccess(type, result, url);
        try {
            if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
                // Any reply closes the progress; one without "country_code" is otherwise ignored.
                dismissProgress();
                if (isActive && result.contains("country_code")) {
                    // refresh ui
                    locationImage.setVisibility(View.VISIBLE);
                    // Parsed data goes into the stored current address, or a new one when none
                    // exists.
                    LocationNetwork locationNetwork = parseLocationNetwork(result);
                    Address address = ApplicationModules.getCurrentAddress(getActivityContext());
                    if (address == null)
                        address = new Address();
                    try {
                        // Builds "City,Country" from the reply, such as "Lyon,France", and sets
                        // the geometry from its latitude and longitude.
                        address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                        address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                    } catch (Exception e) {
                        // If any parsed field was missing, the address keeps its old text or gets
                        // the current-location label.
                        if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty())
                            address.setFormatted_address(getString(R.string.txt_current_location));
                    }
                    // Saved even when parsing failed, so the label fallback is stored as well.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                    // Same refresh as addressReceiver: refill in place, move the placeholder, then
                    // build or notify the pager.
                    addressList.clear();
                    addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
                    ensureAdPlaceholder(addressList);
                    if (pagerAdapter == null)
                        setupPager();
                    else
                        pagerAdapter.notifyDataSetChanged();
                    // choose just the first time
                    if (viewPager != null && addressList.size() >= 2 && locationRequested) {
                        locationRequested = false;
                        viewPager.setCurrentItem(1);
                    }
                    // Page 1 is redrawn explicitly when it is the visible page.
                    if (viewPager.getCurrentItem() == 1)
                        pagerAdapter.refreshPage(1);
                    if (hasWidget) {
                        scrollToAddress(widgetLocation);
                    }
                    // save cities
                    PlaceStore.loadCountryCities(this, locationNetwork.getCountry());
                }
            }
        } catch (Exception e) {

        }
    }

    private LocationNetwork parseLocationNetwork(String responseBody) {
        // The reply is read into a JsonObject and then mapped to LocationNetwork; malformed JSON
        // logs the exception and returns null.
        JsonObject jsObj;
        LocationNetwork locationNetwork = null;
        try {
            Gson gson = new Gson();
            jsObj = gson.fromJson(responseBody, JsonObject.class);
            locationNetwork = gson.fromJson(jsObj, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationNetwork;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1004 answers the location request: granted with GPS off shows the GPS dialog and clears
        // the first-run flag, granted with GPS on starts the service, and denied falls back to the
        // IP lookup. 1010 only shows a toast on denial. An empty grantResults counts as denied.
        switch (requestCode) {
            case 1004:
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else
                        startLocationService();
                } else {
                    locationRequested = false;
                    requestIpLocation(true);
                }
                break;
            case 1010:
                granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    UtilsLib.showToast(MainActivity.this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            // Replaces whatever is in fragment_container; navigateBack and toggleDrawer rely on
            // the back stack count this builds. Any exception in the transaction is dropped.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack)
                transaction.addToBackStack(null);
            transaction.commit();
        } catch (Exception ex) {
        }
    }

    /**
     * Counts only calls that find a loaded ad: counts 0, 3, 6 and so on show it, other counts load
     * a new ad instead.
     */
    private int interstitialShowCount = 0;

    /**
     * Show interstitial ads only when it has ready
     */
    private void showInterstitialIfReady() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Example: with an ad loaded each time, the first, fourth and seventh returns show it;
            // the second and third reload.
            if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                interstitialAd.show();
            } else {
                loadInterstitial();
            }
            interstitialShowCount++;
        }
    }

    @Override
    public synchronized void onCloseRequested() {
        // Routed through navigateBack so a close request behaves like the back button.
        navigateBack();
    }

    public void navigateBack() {
        try {
            // popBackStack runs asynchronously, so the count read just after still includes the
            // popped entry; a count of 1 or less means the home pages are back, which restores the
            // drawer, background, title, menu icon and location controls.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) { // switch back
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialIfReady(); // show interstitial when ready
                WeatherUtils.setFullScreen(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setTitleText(currentTitle);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationControls();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationLocked(false); // unlock title selection
                }
            } else {
                // With no fragments stacked, back first closes an open drawer and only then runs
                // the exit flow.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // When ExitGuard takes over the exit, the activity polls every 100 ms until it
                    // reports ready; otherwise a saved "never show again" choice finishes at once
                    // and the exit dialog is shown in all other cases.
                    if (ExitGuard.showOnExit(this, 1, ForecastMode.exitPromo,
                            getString(R.string.app_name) + " rnforecast" + getString(R.string.version_code))) {
                        scheduleExitCheck(); // run each 100ms until ready to exit
                    } else {
                        if (getSharedPreferences("com.rainforecast.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false))
                            finish();
                        else
                            showExitDialog();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Handler exitHandler = new Handler();
    /**
     * On each tick, if ExitGuard is ready its flag is reset for the next exit, both handler fields
     * are cleared and the activity finishes; if not, it checks again 100 ms later.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (ExitGuard.isReadyToExit()) {
                ExitGuard.setReadyToExit(false);
                exitHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                exitHandler = null;
                finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };

    private void scheduleExitCheck() {
        exitHandler.postDelayed(exitRunnable, 100);
    }

    private void updateLocationControls() {
        // Re-enables the title and shows the locate button only when current-location mode is on.
        titleLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private void loadExitAd() {
        if (UtilsLib.isNetworkConnect(getActivityContext())) {
            // The banner is kept in ForecastMode.exitAd for the exit dialog, and its visibility
            // follows the load result.
            ForecastMode.exitAd = AdManager.createExitBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (ForecastMode.exitAd != null)
                        ForecastMode.exitAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (ForecastMode.exitAd != null)
                        ForecastMode.exitAd.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        // The "never show again" box saves its state on every change, even if the user then picks
        // No; once true, navigateBack finishes without this dialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        LinearLayout adLayout = (LinearLayout) view.findViewById(R.id.ll_ads_container_exit);
        AdManager.showBanner(adLayout, ForecastMode.exitAd);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_never_show_again);
        // save user choice
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences("com.rainforecast.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        builder.setView(view);
        //-> set button
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes closes the dialog and finishes 150 ms later.
                exitDialog.dismiss();
                finishDelayed();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    public void showGiftAd() {
        // Shows the gift ad only when loaded; otherwise starts a new load, and the gift icon
        // appears when it finishes.
        if (ForecastMode.giftInterstitial != null && ForecastMode.giftInterstitial.isLoaded()) {
            ForecastMode.giftInterstitial.show();
        } else {
            loadGiftAd();
        }
    }

    private void finishDelayed() {
        // finish runs 150 ms after the exit dialog is closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    public void toggleDrawer() {
        try {
            // Like navigateBack, the count after popBackStack still includes the popped entry, so
            // more than 1 means a deeper fragment remains and the back icon stays; otherwise the
            // home pages are restored. Unlike navigateBack, no interstitial is shown. With no
            // fragments stacked it opens or closes the drawer.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                // The remembered background is put back first; when it is zero the home branch
                // below applies the bg1 fallback.
                homeImage.setBackgroundResource(backgroundResId);
                WeatherUtils.setFullScreen(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationControls();
                    setTitleText(currentTitle);
                    setLocationLocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNavigationItemSelected(int position) {
        // Position 0 opens the picker when online and position 1 goes to the first address page;
        // other positions are ignored.
        switch (position) {
            case 0: // open location
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent locationIntent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(locationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    showNetworkSettingsDialog();
                break;
            case 1: // show first address
                viewPager.setCurrentItem(1);
                break;
        }
    }

    public void openLocations() {
        // Opens the picker with code 110 without the network check the title and drawer paths
        // make.
        Intent locationIntent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(locationIntent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setLocationLocked(boolean lock) {
        // Locking turns off clicks on both the location and title areas; unlocking turns them back
        // on.
        if (lock) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Move the advertisement item to the end of the list, or add one if missing
     */
    private void ensureAdPlaceholder(ArrayList<Address> addresses) {
        // Moves only the first placeholder found to the end, or adds a new one. Examples: [A, Ad,
        // B] becomes [A, B, Ad]; [A, B] becomes [A, B, Ad]; an empty list becomes [Ad]. Errors are
        // logged and leave the list as it was at that point.
        try {
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            Address adView = null;
            for (int i = 0; i < addresses.size(); i++) {
                Address item = addresses.get(i);
                if (item.isAdView()) {
                    adView = item;
                    addresses.remove(i);
                    break;
                }
            }
            if (adView != null) {
                addresses.add(adView);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onLockStateChanged(boolean enabled, String tag) {
        // Called by the drawer fragment, which gets this activity as its lock listener in
        // initViews, and switches the home lock icon.
        if (enabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else
            lockImage.setImageResource(R.drawable.ic_unlock_home);
    }

    /**
     * ACTION_TIME_TICK arrives once a minute and is forwarded to ForecastMode.timeTickListener.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ForecastMode.timeTickListener.notifyChanged();
        }
    };

    public void loadFamousCities() {
        // The famous-cities list is filled from the Famous_Cities asset only when none is stored
        // yet.
        List<FamousCity> famousCities = ApplicationModules.getInstance().getFamousCities(this);
        if (famousCities == null || famousCities.isEmpty()) {
            PlaceStore.saveFamousCities(this, WeatherUtils.readAssetFile(this, "Famous_Cities"));
        }
    }

    /**
     * Open the radar screen for the address shown in the pager
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                // The visible page is mapped to a list index by the adapter. On the placeholder,
                // with another entry present, the previous address is used.
                int index = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                Address address = addressList.get(index);
                if (address.isAdView() && addressList.size() >= 2) {
                    index--;
                    address = addressList.get(index);
                }
                // An address without coordinates gets 0.0, 0.0 so the radar screen always receives
                // an ADDRESS_ID.
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null)
                        address = new Address();
                    Location location = new Location(0.0, 0.0);
                    address.setGeometry(new Geometry(location));
                }
                String addressId = WeatherUtils.formatLatLng(address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng());
                Intent radarIntent = new Intent(getActivityContext(), RadarActivity.class);
                radarIntent.putExtra("ADDRESS_ID", addressId);
                radarIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Opened with code 888; the returned ADDRESS_NAME is handled in onActivityResult.
                startActivityForResult(radarIntent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    private void loadBannerAd() {
        // The banner is shown only after it loads and hidden when loading fails.
        ForecastMode.bannerAd = AdManager.createStandardBanner(getActivityContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                ForecastMode.bannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                ForecastMode.bannerAd.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadBottomBanner() {
        ForecastMode.bottomBannerAd = AdManager.createStandardBanner(getActivityContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                ForecastMode.bottomBannerAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Once the bottom banner loads, the daily and hourly fragments that exist are told
                // to show it.
                ForecastMode.bottomBannerAd.setVisibility(View.VISIBLE);
                if (dailyFragment != null)
                    dailyFragment.loadBanner();
                if (hourlyFragment != null)
                    hourlyFragment.loadBanner();
            }
        });
    }

    /**
     * Trace of failures: counts 0, 1 and 2 each retry and increase the count; the fourth failure
     * resets it to 0 and stops retrying.
     */
    private int giftRetryCount = 0;

    private void loadGiftAd() {
        // The gift icon is visible only while a loaded ad waits; closing the ad hides the icon,
        // resets the retry count and loads the next one.
        giftImage.setVisibility(View.GONE);
        ForecastMode.giftInterstitial = AdManager.createInterstitial(getActivityContext());
        ForecastMode.giftInterstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftImage.setVisibility(View.GONE);
                giftRetryCount = 0;
                ForecastMode.giftInterstitial.loadAd(AdManager.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                giftImage.setVisibility(View.GONE);
                if (giftRetryCount < 3) {
                    ForecastMode.giftInterstitial.loadAd(AdManager.adRequest);
                    giftRetryCount++;
                } else {
                    giftRetryCount = 0;
                }
            }
        });
    }

    /**
     * Same retry rule as the gift ad: three retries, then the counter resets and loading stops.
     */
    private int interstitialRetryCount = 0;

    private void loadInterstitial() {
        if (UtilsLib.isNetworkConnect(getActivityContext())) {
            // Each call makes a new InterstitialAd; closing one loads the next, and a successful
            // load resets the retry count.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    interstitialRetryCount = 0;
                }

                @Override
                public void onAdClosed() {
                    loadInterstitial();
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    if (interstitialRetryCount < 3) {
                        loadInterstitial();
                        interstitialRetryCount++;
                    } else {
                        interstitialRetryCount = 0;
                    }
                }
            });
            interstitialAd.loadAd(AdManager.adRequest);
        }
    }

    /**
     * Check if Gps is enabled
     *
     * @return true if gps is enabled
     */

    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a network-based provider alone counts as off here.
        boolean isEnableGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isEnableGps);
        return isEnableGps;
    }

    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);

        // Settings opens location settings with code 116. Cancel falls back to the IP lookup when
        // the user asked for a location, and otherwise starts LocationService anyway.
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent dialogIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(dialogIntent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (locationRequested)
                    requestIpLocation(true);
                else {
                    Intent intent = new Intent(MainActivity.this, LocationService.class);
                    startService(intent);
                }
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

    public boolean ensureNetworkConnected() {
        // Returns true only when disconnected and Wi-Fi settings were opened with code 115.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isShowed = false;
        if (networkInfo == null || !networkInfo.isConnected()) {
            Intent dialogIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(dialogIntent, 115);
            isShowed = true;
        }
        return isShowed;
    }

    /**
     * Connectivity listener, receive connectivity broadcast
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean hasConnection = false;
            try {
                hasConnection = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception ex) {
            }
            try {
                // Online: the network dialog closes and ads reload, then either the IP lookup runs
                // because current location is on and nothing is stored, or the pager is rebuilt
                // from storage. Offline: progress closes and a toast is shown. Exceptions are
                // dropped.
                if (hasConnection) {
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }
                    loadAds();
                    boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    Address currentLocatedAddress = ApplicationModules.getCurrentAddress(getActivityContext());
                    if (currentLocatedAddress == null && useCurrentLocation) {
                        requestIpLocation(true);
                    } else
                        refreshAddressList();
                } else {
                    dismissProgress();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {

            }
        }
    };


    /**
     * Locale changed receiver. Static: the instance that hears the change is replaced by the
     * recreated one that reads it in onRestoreInstanceState.
     */
    public static volatile boolean localeChanged = false;

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            localeChanged = true;
        }
    };

    /**
     * True from construction and set false in onDestroy; IP callbacks check it before touching the
     * views.
     */
    public volatile boolean isActive = true;

    /**
     * Address receiver
     */

    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sent when LocationService has stored a result: progress closes and the list is
            // refilled in place and the pager built or notified, moving to page 1 only after a
            // user-started locate request.
            dismissProgress();
            List<Address> addresses = ApplicationModules.getAddressList(context);
            addressList.clear();
            addressList.addAll(addresses);
            ensureAdPlaceholder(addressList);
            if (pagerAdapter == null)
                setupPager();
            else {
                pagerAdapter.notifyDataSetChanged();
            }
            // choose just the first time
            if (viewPager != null && addressList.size() >= 2 && locationRequested) {
                locationRequested = false;
                viewPager.setCurrentItem(1);
            }
            if (viewPager.getCurrentItem() == 1)
                pagerAdapter.refreshPage(1);
        }
    };

    /**
     * Lock screen receiver
     */

    private BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the unlock broadcast the icon follows the saved preference, and the drawer is
            // redrawn through its onResume.
            boolean isLockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (isLockScreenOn)
                lockImage.setImageResource(R.drawable.ic_lock_home);
            else
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            // refresh navigation drawer
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };

    private void updateLockScreenService() {
        // Starts or stops the lock-screen service to match the saved preference.
        boolean isLockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (isLockScreenEnabled) {
            startLockScreen();
        } else {
            stopLockScreen();
        }
    }

    private void startLockScreen() {
        // Starts the service and registers LockScreenManager once, checking isRegistered first so
        // repeated starts do not register twice.
        Intent intentService = new Intent(this, ServiceLockScreen.class);
        startService(intentService);
        if (!LockScreenManager.getInstance().isRegistered(getActivityContext())) {
            LockScreenManager.getInstance().register(getActivityContext());
        }

    }

    private void stopLockScreen() {
        // Only stops the service; the preference is changed by the callers.
        Intent intentService = new Intent(this, ServiceLockScreen.class);
        stopService(intentService);
    }

}
