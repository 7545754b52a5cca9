/*
 * Hosts a radar map screen. A WebView shows the radar page, and the activity implements RadarView
 * so the presenter can push in the address, the radar page, the temperature panel and the
 * next/previous button visibility. onCreate reads an optional ADDRESS_ID extra, builds and
 * attaches the RadarPresenter, binds views and listeners, and requests a banner before starting
 * the presenter. The banner result resizes the map dimensions kept in RadarTypeUtils and asks the
 * presenter to redraw; reload, a new radar type and matching settings changes also redraw.
 * RadarTypeProvider.offlineMode switches to a full-screen layout and makes the WebView load HTML
 * markup instead of a URL. Leaving through back, the drawer or the forecast buttons ends in
 * returnResult, which hands the address and an address-list-changed flag back to the caller.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.dalvanix.weather.forecast.realtime.activities.MyLocationActivity;
import com.dalvanix.weather.forecast.realtime.activities.radar.views.RadarTypeMenuView;
import com.dalvanix.weather.forecast.realtime.activities.radar.views.TemperatureRadarView;
import com.dalvanix.weather.forecast.realtime.activities.BaseActivity;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeProvider;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeUtils;
import com.dalvanix.weather.forecast.realtime.util.navigation.NavigationTarget;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.util.ScreenUtils;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.fragments.RadarDrawerFragment;
import com.dalvanix.weather.forecast.realtime.models.AppSettings;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.radar.RadarType;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements View.OnClickListener, RadarView, RadarDrawerFragment.NavigationListener {
    private Context context;
    private RadarPresenter presenter;
    private FrameLayout navigationMenuContainer;
    private LinearLayout adContainer;
    private RelativeLayout progressContainer;
    private TextView progressText;
    private ImageView previousRadarButton;
    private ImageView nextRadarButton;
    private ViewGroup dropMenuButton;
    private ViewGroup menuButton;
    private ImageView forecastButton;
    private ImageView switchWeatherButton;
    private ImageView reloadButton;
    private ImageView closeRadarButton;
    private ImageView dropMenuIcon;
    private TextView addressText;
    private TextView radarTypeText;
    private WebView webView;
    private DrawerLayout drawerLayout;
    private RadarDrawerFragment navigationMenuFragment;
    private FrameLayout dropMenuContainer;
    private FrameLayout temperatureContainer;
    private RelativeLayout changePageLayout;
    private TemperatureRadarView temperatureView;
    private RadarTypeMenuView dropMenuView;
    /**
     * Whether the radar type drop menu is showing. toggleDropMenu flips it, and the reload button
     * and onRadarTypeChanged reset it to false before closing the menu.
     */
    private boolean menuOpen = false;
    /**
     * Address last shown by showAddress, or the home address after the HOME drawer target.
     * returnResult sends it back as ADDRESS_NAME. It stays empty until showAddress runs.
     */
    private String formattedAddress = "";
    /**
     * Stays empty when the launching intent has no ADDRESS_ID extra. It is read once, when the
     * presenter is built.
     */
    private String addressId = "";
    /**
     * Created lazily by whichever of startLoadTimeout or onPageFinished runs first. Both then use
     * it to post and cancel hideProgressTask.
     */
    private Handler timeoutHandler;
    /**
     * Bottom margin in dp currently kept for the banner: 0 without one, 50 once a banner has
     * loaded.
     */
    private int bannerMargin = 0;
    /**
     * Once set by a result from MyLocationActivity it stays true, so every later returnResult adds
     * KEY_ADDRESS_LIST_BE_CHANGED.
     */
    private boolean addressListChanged = false;

    /**
     * Load timeout, posted 90 seconds after each page start. If the page has not finished by then,
     * it stops the load and hides the progress overlay.
     */
    Runnable hideProgressTask = new Runnable() {
        @Override
        public void run() {
            if (webView != null) {
                webView.stopLoading();
                progressContainer.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar_map);
        context = this;
        // The extras are read before the presenter is built because addressId goes into its
        // constructor. The presenter is attached before bindViews and loadAd because
        // adjustMapSize, reached from both, may call presenter.refreshRadar. start() runs last,
        // once every view the RadarView callbacks touch is bound.
        readIntentExtras();
        presenter = new RadarPresenter(context, addressId);
        presenter.attachView(this);
        bindViews();
        loadAd();
        presenter.start();
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent carries no extras, hence the check before
        // containsKey.
        if (extras != null) {
            if (extras.containsKey("ADDRESS_ID")) {
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            }
        }
    }

    private void bindViews() {
        navigationMenuContainer = (FrameLayout) findViewById(R.id.fr_navigation_menu_radar);
        adContainer = (LinearLayout) findViewById(R.id.ll_ads_radar);
        progressContainer = (RelativeLayout) findViewById(R.id.rl_progress);
        progressText = (TextView) findViewById(R.id.tv_progress);
        switchWeatherButton = (ImageView) findViewById(R.id.iv_switch_weather);
        forecastButton = (ImageView) findViewById(R.id.fab_weather_forecast);
        reloadButton = (ImageView) findViewById(R.id.btn_radar_reload);
        closeRadarButton = (ImageView) findViewById(R.id.iv_close_radar);
        dropMenuIcon = (ImageView) findViewById(R.id.iv_drop_menu);
        nextRadarButton = (ImageView) findViewById(R.id.iv_next_radar);
        previousRadarButton = (ImageView) findViewById(R.id.iv_previous_radar);
        webView = (WebView) findViewById(R.id.web_view_radar);
        addressText = (TextView) findViewById(R.id.tv_address_radar);
        radarTypeText = (TextView) findViewById(R.id.tv_type_radar);
        dropMenuButton = (ViewGroup) findViewById(R.id.btn_drop_menu_radar);
        menuButton = (ViewGroup) findViewById(R.id.btn_menu_radar);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_radar);
        changePageLayout = (RelativeLayout) findViewById(R.id.fr_change_page);
        // The forecast button starts hidden; only the offline full-screen layout shows it, in
        // place of the switch button.
        forecastButton.setVisibility(View.GONE);

        menuButton.setOnClickListener(this);
        dropMenuButton.setOnClickListener(this);
        nextRadarButton.setOnClickListener(this);
        previousRadarButton.setOnClickListener(this);
        switchWeatherButton.setOnClickListener(this);
        forecastButton.setOnClickListener(this);
        reloadButton.setOnClickListener(this);
        addressText.setOnClickListener(this);
        dropMenuContainer = (FrameLayout) findViewById(R.id.fr_drop_menu_radar);
        temperatureContainer = (FrameLayout) findViewById(R.id.fr_temperature_radar);
        // The map is sized before its first load; the banner's answer sizes it again.
        adjustMapSize(0);
        // Offline mode has no temperature panel. Online, the container is shown here and filled
        // later by showTemperature.
        if (RadarTypeProvider.offlineMode) {
            showFullScreenMap();
        } else {
            temperatureContainer.setVisibility(View.VISIBLE);
        }
        // Shows the title of the stored radar type at once, before the presenter supplies an
        // address.
        radarTypeText.setText(RadarTypeUtils.getTypeTitle(context, PreferenceHelper.getRadarType(context)));
        navigationMenuFragment = RadarDrawerFragment.newInstance();
        // The drawer fragment goes into the navigation container under a fixed tag, and this
        // activity becomes its listener, so drawer taps arrive in onNavigate.
        WeatherUtils.replaceFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", navigationMenuFragment, R.id.fr_navigation_menu_radar);
        navigationMenuFragment.setNavigationListener(this);

    }

    public void loadAd() {
        // With no connection no banner is requested, so bannerMargin stays 0 and the map keeps the
        // full height.
        if (UtilsLib.isNetworkConnect(context)) {
            // The banner is held in the static ForecastMode.bannerAdView, not in this activity.
            // Its listener resizes the map whether the load succeeds or fails.
            ForecastMode.bannerAdView = AdManager.createStandardBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    // Without a banner the map takes back the bottom space; bannerMargin records
                    // the margin now in use.
                    adjustMapSize(0);               bannerMargin = 0;
                    if (ForecastMode.bannerAdView != null) ForecastMode.bannerAdView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Reserves 50dp under the map for the banner, then records that margin.
                    adjustMapSize(50);              bannerMargin = 50;
                    if (ForecastMode.bannerAdView != null) {
                        ForecastMode.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdManager.showBanner(adContainer, ForecastMode.bannerAdView);
        }
    }

    // Map size in dp: the screen minus the 56dp bar, the banner height and the status bar
    private void adjustMapSize(int marginBottom) {
        // Example: with marginBottom 50, the height loses the pixel size of 106dp plus the status
        // bar; with 0, only 56dp plus the status bar. The results go into static fields on
        // RadarTypeUtils, so they outlive this activity.
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context) - (UtilsLib.convertDPtoPixel(context, 56 + marginBottom) + ScreenUtils.getStatusBarHeight(context));
        RadarTypeUtils.mapWidth = (int) UtilsLib.convertPixelsToDp(context, screenWidth);
        RadarTypeUtils.mapHeight = (int) UtilsLib.convertPixelsToDp(context, screenHeight);
        // Callers update bannerMargin only after this call, so the test compares against the
        // previous margin. The first banner load (0 to 50) refreshes the radar, a repeated load at
        // 50 does not, and the call with 0 at startup does not either.
        if (bannerMargin != marginBottom) presenter.refreshRadar();
    }

    /**
     * Called only in offline mode. It hides the temperature panel and the switch button, shows the
     * forecast button in their place, and centres the page-change layout vertically.
     */
    private void showFullScreenMap() {
        temperatureContainer.setVisibility(View.GONE);
        switchWeatherButton.setVisibility(View.GONE);
        forecastButton.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) changePageLayout.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        changePageLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void onTemperatureSettingsChanged() {
        super.onTemperatureSettingsChanged();
        // Only the temperature type is redrawn when temperature settings change. The type is
        // compared as the string PreferenceHelper stores against the enum's toString().
        if (PreferenceHelper.getRadarType(context).equals(RadarTypeUtils.RadarKind.TEMPERATURE.toString())) {
            presenter.refreshRadar();
        }
    }

    @Override
    public void onMeasurementSettingsChanged() {
        super.onMeasurementSettingsChanged();
        // Wind, pressure, clouds and waves are the four types redrawn on a measurement settings
        // change; any other stored type, temperature included, is left as it is.
        if (PreferenceHelper.getRadarType(context).equals(RadarTypeUtils.RadarKind.WIND.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarTypeUtils.RadarKind.PRESSURE.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarTypeUtils.RadarKind.CLOUDS.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarTypeUtils.RadarKind.WAVES.toString())) {
            presenter.refreshRadar();
        }
    }

    @Override
    public void showAddress(Address address) {
        // Keeps the address so returnResult can send it back, and refreshes the type title along
        // with it.
        formattedAddress = address.getFormatted_address();
        addressText.setText(formattedAddress);
        radarTypeText.setText(RadarTypeUtils.getTypeTitle(context, PreferenceHelper.getRadarType(context)));
    }

    @Override
    public void loadRadar(String url) {
        // JavaScript and a transparent background are set on every call, before either load path.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // In offline mode the argument is HTML markup, loaded with an empty base URL. Online, it
        // is loaded as a URL and zoom is turned on.
        if (RadarTypeProvider.offlineMode) {
            webView.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
            webView.getSettings().setAppCacheEnabled(true);
        } else {
            webView.loadUrl(url);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setAllowContentAccess(true);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows progress as a percentage; for example, 42 becomes "42%". Any exception
                    // from the update is dropped.
                    progressText.setText(newProgress + "%");
                } catch (Exception ignored) {
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // Each page start hides the WebView behind the progress overlay and restarts the
                // 90-second timeout.
                webView.setVisibility(View.GONE);
                progressContainer.setVisibility(View.VISIBLE);
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Finishing shows the WebView again and cancels the pending timeout. The
                    // handler is also created here in case no page start came first.
                    progressContainer.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    if (timeoutHandler == null) timeoutHandler = new Handler();
                    timeoutHandler.removeCallbacks(hideProgressTask);
                } catch (Exception e) {
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
    }

    private void startLoadTimeout() {
        if (timeoutHandler == null) timeoutHandler = new Handler();
        // Removing the old timeout first keeps at most one pending. Repeated page starts push the
        // deadline back instead of stacking runs.
        timeoutHandler.removeCallbacks(hideProgressTask);
        timeoutHandler.postDelayed(hideProgressTask, 90000);
    }

    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        // A new type shows its title, redraws the radar and closes the drop menu. menuOpen is
        // reset so the next toggle opens the menu again.
        menuOpen = false;
        radarTypeText.setText(radarType.title);
        presenter.refreshRadar();
        hideDropMenu();
    }

    @Override
    public void showTemperature(AppSettings setting) {
        if (temperatureContainer != null) {
            // The earlier panel is removed first, so each call leaves one TemperatureRadarView in
            // the container.
            temperatureContainer.removeAllViews();
            temperatureView = new TemperatureRadarView(getActivityContext(), this, setting);
            temperatureContainer.addView(temperatureView);
        }
    }

    @Override
    public void setNavButtonsVisible(boolean available) {
        if (available) {
            nextRadarButton.setVisibility(View.VISIBLE);
            previousRadarButton.setVisibility(View.VISIBLE);
        } else {
            nextRadarButton.setVisibility(View.GONE);
            previousRadarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Previous, next and both return-to-forecast buttons need a connection and show a toast
        // without one. The menu, address and reload actions do not check for a connection.
        switch (view.getId()) {
            case R.id.btn_menu_radar:
                drawerLayout.openDrawer(GravityCompat.START);
                break;

            case R.id.tv_address_radar:
                // Request code 110 ties this screen's result to the check in onActivityResult.
                startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
                break;

            case R.id.btn_drop_menu_radar:
                toggleDropMenu();
                break;

            case R.id.iv_previous_radar:
                if (UtilsLib.isNetworkConnect(context))
                    presenter.previousPlace();
                else
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                break;

            case R.id.iv_next_radar:
                if (UtilsLib.isNetworkConnect(context))
                    presenter.nextPlace();
                else
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                break;

            case R.id.iv_switch_weather:
                if (UtilsLib.isNetworkConnect(context))
                    returnResult();
                else
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                break;

            case R.id.fab_weather_forecast:
                if (UtilsLib.isNetworkConnect(context))
                    returnResult();
                else
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                break;

            case R.id.btn_radar_reload:
                // Reload also closes the drop menu, resetting menuOpen to match.
                menuOpen = false;
                presenter.refreshRadar();
                hideDropMenu();
                break;
        }
    }

    /**
     * Always finishes with RESULT_OK. ADDRESS_NAME is the current formattedAddress, which is empty
     * if no address was ever shown.
     */
    public void returnResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ADDRESS_NAME", formattedAddress);
        if (addressListChanged)
            returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onNavigate(NavigationTarget target) {
        // The drawer is closed first, before any other action; a null target does nothing else.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        if (target != null)
            if (target == NavigationTarget.HOME) {
                // HOME swaps in the presenter's home address before returning, so the caller
                // receives that address.
                formattedAddress = presenter.getHomeAddress();
                returnResult();
            } else if (target == NavigationTarget.MANAGER_LOCATION) {
                startActivityForResult(new Intent(context, MyLocationActivity.class), 110);
            } else if (target == NavigationTarget.WEATHER_FORECAST) {
                returnResult();
            }
    }

    private void toggleDropMenu() {
        // A connection is needed only to open the menu; closing works without one.
        if (!menuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        menuOpen = !menuOpen;
        if (menuOpen) showDropMenu();
        else hideDropMenu();
    }

    private void showDropMenu() {
        dropMenuContainer.setVisibility(View.VISIBLE);
        closeRadarButton.setVisibility(View.VISIBLE);
        dropMenuIcon.setVisibility(View.GONE);
        temperatureContainer.setVisibility(View.GONE);
        if (dropMenuContainer != null) {
            // A new RadarTypeMenuView is built on every open. hideDropMenu clears it with
            // removeAllViews, so views do not pile up.
            dropMenuView = new RadarTypeMenuView(getActivityContext(), this);
            dropMenuContainer.addView(dropMenuView);
        }
    }

    private void hideDropMenu() {
        dropMenuContainer.removeAllViews();
        dropMenuContainer.setVisibility(View.GONE);
        closeRadarButton.setVisibility(View.GONE);
        // Outside offline mode, the temperature panel that showDropMenu hid comes back.
        if (!RadarTypeProvider.offlineMode) temperatureContainer.setVisibility(View.VISIBLE);
        dropMenuIcon.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 110) {
                // A changed address list reloads the presenter with the current address and
                // refreshes widgets. If a new formatted address also came back, the second
                // setAddress call runs after the first.
                if (returnedIntent.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    addressListChanged = true;
                    presenter.setAddress(formattedAddress);
                    WeatherUtils.refreshWidgets(this);
                }
                if (returnedIntent.hasExtra("KEY_FORMATTED_ADDRESS")) {
                    presenter.setAddress(returnedIntent.getStringExtra("KEY_FORMATTED_ADDRESS"));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer; otherwise it returns the result and finishes, so back never
        // ends in a cancel.
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START);
        else returnResult();
    }

    @Override
    protected void onDestroy() {
        // Exceptions from stopping the load or detaching are swallowed, so super.onDestroy() still
        // runs.
        try {
            webView.stopLoading();
            presenter.detachView();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
