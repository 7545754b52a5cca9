/*
 * Shows a weather lock screen as a full-screen window added through WindowManager above other
 * apps, alongside a zero-size system overlay view. onCreate inflates the layout and checks overlay
 * permission through onAction. If that passes, it binds views, shows weather cached in
 * preferences, then loads data for the first saved address, reusing stored data that is under 15
 * minutes old. Fresh weather arrives in onSuccess, is saved to the database and drawn by
 * showWeather, which rebuilds the pager adapter and attaches page and swipe listeners. Swiping the
 * layout fully open, or the buttons in handleClick, stop the service and remove the windows
 * through onDestroy.
 */
package com.dalvanix.weather.forecast.realtime.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.adapters.LockScreenPagerAdapter;
import com.dalvanix.weather.forecast.realtime.util.AppActions;
import com.dalvanix.weather.forecast.realtime.util.NotificationChecker;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.network.BaseApplication;
import com.dalvanix.weather.forecast.realtime.network.WeatherRequest;
import com.dalvanix.weather.forecast.realtime.network.ResponseListener;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.weather.CirclePageIndicatorLockScreen;
import com.dalvanix.weather.forecast.realtime.weather.ClickHandler;
import com.dalvanix.weather.forecast.realtime.weather.LockScreenHelper;
import com.dalvanix.weather.forecast.realtime.weather.kenburnsview.KenBurnsView;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, LockScreenPagerAdapter.ActionCallback, ResponseListener, ClickHandler, LockScreenHelper {
    private View overlayView;
    private SwipeRefreshLayout refreshLayout;
    private KenBurnsView background;
    private Context context;
    /**
     * Starts as an empty Address so loadWeatherData has a value even when no addresses are saved;
     * its geometry is checked before any coordinates are read.
     */
    private Address address;
    private ViewPager viewPager;
    private LockScreenPagerAdapter pagerAdapter;
    private CirclePageIndicatorLockScreen pageIndicator;
    private View mView;
    private SwipeLayout swipeLayout;
    private NotificationChecker notificationChecker;
    /**
     * Weather currently shown: first read from preferences, then replaced by the database copy or
     * a network result.
     */
    private WeatherEntity weather;

    public LockScreen() {
        address = new Address();
    }

    @Override
    public void onStart(Intent intent, int id) {
        super.onStart(intent, id);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    // Asks for the overlay permission on M+; otherwise shows the lock screen views
    public boolean onAction() {
        boolean goNext = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                // After sending the user to the overlay settings screen it returns false, and
                // onCreate then stops the service, so the lock screen appears only on a later
                // start once permission is granted.
                goNext = false;
            } else
                showOverlayViews();
        } else {
            showOverlayViews();
        }
        return goNext;
    }

    /**
     * Adds two windows: a 0×0 TYPE_SYSTEM_OVERLAY view that is neither focusable nor touch-modal,
     * then mView filling the screen as TYPE_SYSTEM_ALERT. onDestroy removes both.
     */
    public void showOverlayViews() {
        WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                0,
                0,
                WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(overlayView, overlayParams);

        WindowManager.LayoutParams lockParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);


        // Uses the windowManager field, which onCreate assigns before it calls onAction.
        windowManager.addView(mView, lockParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notificationChecker = new NotificationChecker(context);
        overlayView = new View(this);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.activity_lock_screen, null);

        // bindViews must come before showWeather, because showWeather uses the bound background,
        // pager and swipe layout. The cached weather is shown first so the screen has content
        // while the network request runs.
        if (onAction()) {
            bindViews();
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                    new TypeToken<WeatherEntity>() {
                    }.getType(), context);
            showWeather(weather);
            loadWeatherData();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            stopSelf();
        }
    }

    private void bindViews() {
        swipeLayout = (SwipeLayout) mView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = (ViewPager) mView.findViewById(R.id.viewpager_lock_screen);
        background = (KenBurnsView) mView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = (CirclePageIndicatorLockScreen) mView.findViewById(R.id.indicator_lock);
        // Converts 5 dp to pixels; at density 2.0 the indicator radius is 10 px.
        final float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(5 * density);
        // Pull-to-refresh is disabled by the user's gesture; setRefreshing is still used to show
        // the spinner while loadWeatherData runs.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWeatherData();
            }
        });

        // Returning true consumes every touch, so the indicator cannot be used to change pages.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        enableLeftSwipe();
    }

    /**
     * Page 0 enables only the left edge and page 1 only the right edge. Each call registers the
     * background view as the drag child for that edge, so the pull-out direction follows the
     * current page.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Page indices other than 0 and 1 leave the current swipe settings unchanged.
     */
    private void updateSwipeDirection() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    /**
     * Shows the spinner, then uses the first saved address if there is one. The spinner stops here
     * when stored data is fresh, when offline, or when the address has no coordinates. Otherwise a
     * LOCK_WEATHER request goes out, and onSuccess or the error callbacks clear the spinner.
     */
    private void loadWeatherData() {
        refreshLayout.setRefreshing(true);
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }

        if (address != null) {
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                if (WeatherUtils.isNetworkAvailable(this)) {
                    weather = ApplicationModules.getInstance().getWeatherData(this, lat, lng);
                    // Reuse stored data that is younger than 15 minutes
                    if (weather != null && ((System.currentTimeMillis() - weather.getUpdatedTime()) < 15 * 60 * 1000)) {
                        DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        refreshLayout.setRefreshing(false);
                    } else {
                        new WeatherRequest(RequestType.LOCK_WEATHER, this).requestWeather(lat, lng, 0);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                    refreshLayout.setRefreshing(false);
                }
            } else {
                refreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void handleClick(View view, boolean longClick) {
        switch (view.getId()) {
            case R.id.tvDoneLock: {
                // Done closes the screen only while "KEY_LOCK_SCREEN" is false, then broadcasts
                // the unlock action.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    // stopSelf asks the system to stop the service; the direct onDestroy call
                    // removes the windows at once.
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.tempoegyptl.zakpro.unlock"));
                }
            }
            break;
            case R.id.iv_camera_lock: {
                // If the app is not running, it starts from its launch intent. If it is running
                // with no visible activity, the current MainActivity, if any, is finished and a
                // new one started. Either way the lock screen closes.
                if (!WeatherUtils.isAppRunning(context, "com.tempoegyptl.zakpro")) {
                    // The launch intent can be null, and then nothing is started.
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.tempoegyptl.zakpro");
                    if (LaunchIntent != null) {
                        LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(LaunchIntent);
                    }
                } else if (!BaseApplication.isActivityVisible()) {
                    if (MainActivity.getInstance() != null)
                        MainActivity.getInstance().finish();
                    Intent startNewActivity = new Intent(this, MainActivity.class);
                    startNewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startNewActivity);
                }
                stopSelf();
                onDestroy();
            }
            break;
            case R.id.iv_unlock: {
                stopSelf();
                onDestroy();
            }
            break;

            case R.id.iv_share_details_lock: {
                // The lock screen is closed before share or rate is opened, so that screen is not
                // covered by the lock window.
                stopSelf();
                onDestroy();
                AppActions.shareApp(context);
            }
            break;

            case R.id.iv_rate_details_lock: {
                stopSelf();
                onDestroy();
                AppActions.rateApp(context);
            }
            break;

        }
    }

    private WindowManager windowManager;

    /**
     * Both windows are removed inside one try, so if removing mView throws, overlayView is not
     * removed. Releasing the adapter's time receiver is guarded separately, for example when
     * onCreate stopped before an adapter existed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (mView != null && windowManager != null) {
                windowManager.removeView(mView);
                windowManager.removeView(overlayView);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        try {
            pagerAdapter.unregisterTimeReceiver();
        } catch (Exception exception) {
            DebugLog.loge(exception);
        }
    }

    /**
     * Only LOCK_WEATHER replies are handled. The current time is stamped so that a loadWeatherData
     * call within 15 minutes reuses the saved copy. The address text is copied into the entity for
     * the pager to show, and the entity is saved under that address's coordinates. A parse failure
     * only stops the spinner.
     */
    @Override
    public void onSuccess(RequestType requestType, String response, String tag) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = WeatherUtils.parseWeatherEntity(response);

            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());

                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance()
                            .saveWeatherData(this, address.getGeometry().getLocation().getLat(),
                                    address.getGeometry().getLocation().getLng(), weather);
                }
                showWeather(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Each forecast gets a new adapter (the old one's time receiver is released); without one, an
     * empty adapter is built only on the first call.
     */
    private void showWeather(WeatherEntity weatherEntity) {
        if (weatherEntity != null) {
            // The background image is picked from the current-conditions icon.
            background.setImageResource(WeatherUtils.getBackgroundResource(weatherEntity.getCurrently().getIcon()));

            String addressLocation = weatherEntity.getAddressFormatted();
            if (pagerAdapter != null) {
                pagerAdapter.unregisterTimeReceiver();
                pagerAdapter = null;
            }
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this,
                        weatherEntity, addressLocation, this,
                        this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        } else {
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this,
                        null, null, this,
                        this, this, notificationChecker, viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Re-picks the enabled swipe edge for the newly selected page.
                updateSwipeDirection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Opening unlocks; closing restores full opacity.
        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout swipeLayout) {

            }

            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // Reaching the fully open state closes the lock screen.
                onUnlocked();
            }

            @Override
            public void onStartClose(SwipeLayout swipeLayout) {

            }

            @Override
            public void onClose(SwipeLayout swipeLayout) {
                viewPager.setAlpha(1.0F);
            }

            // A left offset of ±150 gives an alpha of 0.5, and ±300 gives 0.
            @Override
            public void onUpdate(SwipeLayout swipeLayout, int leftOffset, int topOffset) {
                // Fade the pages out as the layout is dragged
                viewPager.setAlpha((300 - Math.abs(leftOffset)) / 300.0F);
            }

            @Override
            public void onHandRelease(SwipeLayout swipeLayout, float xvel, float yvel) {

            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        refreshLayout.setRefreshing(false);
    }


    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        refreshLayout.setRefreshing(false);
    }

    /**
     * Asks the pager's parents, including the swipe layout, not to intercept the current touch
     * stream, so a gesture inside a page is not taken as an unlock swipe.
     */
    @Override
    public void disallowSwipeIntercept() {
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Stops the service and removes its windows immediately through the direct onDestroy call.
     */
    @Override
    public void onUnlocked() {
        stopSelf();
        onDestroy();
    }
}
