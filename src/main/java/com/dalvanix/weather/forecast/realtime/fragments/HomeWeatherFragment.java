/*
 * A fragment that shows the weather for one saved address, or an ad page in its place when the
 * address is marked as an ad view. setAddress chooses which page to show. On the weather page it
 * first draws any cached entity through updateUI, and it calls fetchWeather when that cache is
 * older than thirty minutes. The network reply arrives in onSuccess, which parses it, draws it and
 * stores it. updateUI fills the shared fields (weatherEntity, currently, today, hourlyData,
 * dailyData, timezone, timeOffset). The setting callbacks and click handlers read those fields to
 * redraw values or to open the hourly, daily and day-detail screens. onCreateView must run before
 * setAddress, because initViews binds every view that setAddress and updateUI write to.
 */
package com.dalvanix.weather.forecast.realtime.fragments;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.adapters.DailyAdapter;
import com.dalvanix.weather.forecast.realtime.adapters.HourlyAdapter;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.weather.Currently;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.WeatherRequest;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.util.AppActions;
import com.dalvanix.weather.forecast.realtime.util.TimeFormatter;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ClickHandler;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.weather.HourTouchListener;
import com.dalvanix.weather.forecast.realtime.weather.ItemClickListener;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class HomeWeatherFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, ItemClickListener, ClickHandler, HourTouchListener {

    /**
     * Bundle key under which newInstance stores the serialized Address; onCreateView reads it
     * back.
     */
    private static final String KEY_ADDRESS = "Address";

    /**
     * Holds the isHome flag. onCreateView reads back only the address; isHomeAddress is set
     * through setAddress.
     */
    private static final String KEY_HOME_ADDRESS = "Load";

    /**
     * Starts as an empty Address and is replaced by the argument in onCreateView and again by
     * setAddress.
     */
    private Address address = new Address();

    private TextView timeTypeText;

    private TextView hourText;

    private TextView dateText;

    private TextView temperatureText;

    private TextView temperatureTypeText;

    private TextView maxTemperatureText;

    private TextView minTemperatureText;

    private TextView windSpeedText;

    private TextView speedUnitText;

    private TextView windDirectionText;

    private TextView summaryText;

    private TextView humidityText;

    private TextView precipitationText;

    private TextView uvIndexText;

    private TextView precipProbabilityText;

    private TextView apparentTemperatureText;

    private TextView sunriseText;

    private TextView dewPointText;

    private TextView cloudCoverText;

    private TextView pressureText;

    private TextView sunsetText;

    private ImageView weatherIconImage;

    private ImageView precipTypeImage;

    private ImageView shareImage;

    private ImageView rateImage;

    private RecyclerView hourRecyclerView;

    private RecyclerView dayRecyclerView;

    private RelativeLayout adsLayout;

    private LinearLayout weatherLayout;

    private SwipeRefreshLayout refreshLayout;

    private ProgressBar progressBar;

    private WebView radarWebView;

    private ImageView fakeRadarImage;

    private TextView radarOverlayText;

    private ImageView radarAddressButton;

    private HourlyAdapter hourlyAdapter;

    private DailyAdapter dailyAdapter;

    /**
     * Timezone string from the last drawn entity; it stays null until updateUI runs, so
     * onTimeSettingChanged uses it to tell whether anything has been drawn yet.
     */
    private String timezone;

    /**
     * Last entity drawn by updateUI; fetchWeather draws fresh cached data only while this is still
     * null.
     */
    private WeatherEntity weatherEntity;

    private WeatherRequest weatherRequest;

    /**
     * Non-null default so that the unit and display callbacks have something to read before the
     * first draw; updateUI replaces it with the entity's current conditions.
     */
    private Currently currently = new Currently();

    /**
     * The first daily entry of the last drawn entity, used for the min and max temperature; it
     * holds a default instance until then.
     */
    private DataDay today = new DataDay();

    // True for the first entry of the address list.
    private boolean isHomeAddress;

    /**
     * Read by radarTimeoutTask, which does nothing while this is true.
     */
    private boolean paused;

    private LinearLayout nativeAdLayout;

    private LinearLayout adViewBottomLayout;

    private LinearLayout nativeHomeLayout;

    private LinearLayout adsTwoLayout;

    private LinearLayout clickLocationLayout;

    private LinearLayout nativeAdBottomLayout;

    /**
     * Starts empty, so the "more hours" and "more days" buttons in onClick do nothing until
     * updateUI has stored the forecast lists.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();

    private ArrayList<DataDay> dailyData = new ArrayList<>();

    /**
     * Set to true in onStop.
     */
    private boolean stopped = false;

    /**
     * Gates every teardown of the radar WebView; onStop clears it, so a later run of
     * radarTimeoutTask leaves the already destroyed WebView alone.
     */
    private boolean radarLoaded = false;

    private View rootView;

    private ScrollView weatherScroll;

    private ScrollView adsScroll;

    // Offset of the shown location from UTC, in milliseconds
    private int timeOffset = 0;

    /**
     * Tears down the radar WebView and shows the static radar image in its place, but only when
     * the fragment is not paused, a radar page is marked loaded, and the WebView exists. It clears
     * radarLoaded first, so a second run does nothing.
     */
    private Runnable radarTimeoutTask = new Runnable() {

        @Override
        public void run() {
            if (!paused && radarLoaded && radarWebView != null) {
                radarLoaded = false;
                radarWebView.stopLoading();
                radarWebView.destroy();
                radarWebView.clearCache(true);
                fakeRadarImage.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Packs the address and the home flag into the fragment arguments, so that both survive
     * fragment recreation by the framework.
     */
    public static HomeWeatherFragment newInstance(Address address, boolean isHome) {
        HomeWeatherFragment homeWeatherFragment = new HomeWeatherFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_HOME_ADDRESS, isHome);
        bundle.putSerializable(KEY_ADDRESS, address);
        homeWeatherFragment.setArguments(bundle);
        return homeWeatherFragment;
    }

    /**
     * Inflates the layout and binds views before reading the address, so rootView is set when
     * initViews runs. It also creates the WeatherRequest that reports back to this fragment's
     * onSuccess and onError.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();

        // The add-location button is hidden once more than three addresses are stored: four saved
        // addresses hide it, and three keep it visible.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }

        address = (Address) getArguments().getSerializable(KEY_ADDRESS);
        weatherRequest = new WeatherRequest(this);
        return rootView;
    }

    /**
     * Switches the fragment to newAddress, and must run after onCreateView has bound the views.
     * The home flag set here is what updateUI reads to decide whether to save the entity and to
     * use the device's UTC offset.
     */
    public void setAddress(Address newAddress, boolean isHome) {
        address = newAddress;
        isHomeAddress = isHome;
        boolean adsView = address.isAdView();
        assert mainActivity != null;
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getAddLocationButton().setVisibility(View.GONE);
        } else {
            mainActivity.getAddLocationButton().setVisibility(View.VISIBLE);
        }

        // A current-location entry with no formatted address gets the localized "current location"
        // text, so that the title and the later log and bundle uses have a name.
        if ((address.getFormatted_address() == null || address.getFormatted_address().isEmpty())
                && address.isCurrentAddress) {
            address.setFormatted_address(getString(R.string.txt_current_location));
        }
        mainActivity.setTitleText(address.getFormatted_address());

        // Ad-view entries show the ad page. Each ad block's visibility comes from its ForecastMode
        // flag, and the page is scrolled back to the top.
        if (adsView) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            setLayoutVisible(adsTwoLayout, ForecastMode.showAdsTwo);
            setLayoutVisible(nativeHomeLayout, ForecastMode.showNativeHome);
            adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            weatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(View.FOCUS_UP);
            // Weather is only loaded when the address has geometry. The cache is looked up by
            // latitude and longitude converted to strings, the same form onSuccess uses when it
            // saves.
            if (address != null && address.getGeometry() != null) {
                String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                WeatherEntity data = ApplicationModules.getInstance().getWeatherData(getContext(), lat, lng);
                if (data != null) {
                    mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(data.getCurrently().getIcon()));
                    // Cached data older than thirty minutes (1,800,000 ms) triggers a fetch, and
                    // the cached copy is still drawn right after. For example, data saved 40
                    // minutes ago gives 2,400,000 > 1,800,000, so a request is started and the old
                    // values stay visible meanwhile; data saved 20 minutes ago is only drawn.
                    if (System.currentTimeMillis() - data.getUpdatedTime() > 1000 * 60 * 30) {
                        fetchWeather();
                    }
                    updateUI(data);
                } else {
                    fetchWeather();
                }
            }
        }
    }

    /**
     * On the ad page, this loads the native ad and the second banner into their slots; otherwise
     * only the bottom banner of the weather page is loaded.
     */
    public void showAdsLayout() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdManager.showNativeAd(nativeHomeLayout, ForecastMode.nativeHomeAd);
            AdManager.showBanner(adsTwoLayout, ForecastMode.bannerAd);
            adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            AdManager.showBanner(adViewBottomLayout, ForecastMode.bannerAd);
        }
    }

    private void setLayoutVisible(LinearLayout layout, boolean visible) {
        if (visible) {
            layout.setVisibility(View.VISIBLE);
        } else {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns silently without a full location. Cached data younger than fifteen minutes (900,000
     * ms) is reused and no request is sent. Otherwise a request goes out when the network is
     * available, or the default background and a toast are shown when it is not. Any exception in
     * these steps is swallowed.
     */
    private void fetchWeather() {
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }
        double longitude = address.getGeometry().getLocation().getLng();
        double latitude = address.getGeometry().getLocation().getLat();
        DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);

        try {
            WeatherEntity cachedData = ApplicationModules.getInstance().getWeatherData(getContext(), latitude, longitude);
            // Within the fifteen-minute window, cached data is drawn only if nothing has been
            // drawn yet, so a pull-to-refresh on fresh data just stops the spinner. For example,
            // data 10 minutes old means 600,000 < 900,000 ms, so no network call is made.
            if (cachedData != null && System.currentTimeMillis() - cachedData.getUpdatedTime() < 15 * 60 * 1000) {
                DebugLog.loge("\nUse data in DB - Data updated: " +
                        UtilsLib.getDateTime(cachedData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (weatherEntity == null) {
                    updateUI(cachedData);
                }
                refreshLayout.setRefreshing(false);
                mainActivity.setWeatherLoaded(true);
                return;
            } else {
                if (WeatherUtils.isNetworkAvailable(getContext())) {
                    WeatherUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                    // The progress dialog shown here is hidden in onSuccess or onError when the
                    // reply comes back.
                    weatherRequest.requestWeather(latitude, longitude, 0L);
                } else {
                    mainActivity.setBackgroundImage(R.drawable.bg1);
                    refreshLayout.setRefreshing(false);
                    UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                }

                return;
            }
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Turns the spinner on before fetching. When fetchWeather finds fresh cached data it turns the
     * spinner straight back off.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        fetchWeather();
        mainActivity.setWeatherLoaded(true);
    }

    /**
     * Binds every view from rootView and wires the listeners, so it must run after inflation and
     * before any method that writes to these views. The ad slots and the radar progress bar start
     * hidden.
     */
    public void initViews() {
        clickLocationLayout = rootView.findViewById(R.id.ll_click_location);
        clickLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.openLocations();
            }
        });

        nativeHomeLayout = rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = rootView.findViewById(R.id.ll_native_adview);
        adViewBottomLayout = rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = rootView.findViewById(R.id.ll_home_weather);
        adsLayout = rootView.findViewById(R.id.ll_adsview);
        weatherLayout.setVisibility(View.VISIBLE);
        radarWebView = rootView.findViewById(R.id.web_radar_address);
        fakeRadarImage = rootView.findViewById(R.id.iv_fake_radar_map);
        progressBar = rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = rootView.findViewById(R.id.btn_radar_address);
        radarOverlayText = rootView.findViewById(R.id.tv_overlay_web_radar);

        refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.red_strip);
        weatherScroll = rootView.findViewById(R.id.scrollWeather);
        adsScroll = rootView.findViewById(R.id.scroll_page_ads);

        assert mainActivity != null;
        timeTypeText = rootView.findViewById(R.id.tv_type_time);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = rootView.findViewById(R.id.tvTypeTemperature);
        maxTemperatureText = rootView.findViewById(R.id.tvMaxTemperature);
        minTemperatureText = rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = rootView.findViewById(R.id.tvWindSpeed);
        windDirectionText = rootView.findViewById(R.id.tvWind);
        speedUnitText = rootView.findViewById(R.id.tvSpeed);
        summaryText = rootView.findViewById(R.id.tvSummary);
        precipTypeImage = rootView.findViewById(R.id.ivPrecipType);
        rateImage = rootView.findViewById(R.id.iv_rate_home);
        shareImage = rootView.findViewById(R.id.iv_share_home);
        humidityText = rootView.findViewById(R.id.tvHumidity);
        precipitationText = rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = rootView.findViewById(R.id.tvPreciProbability);
        apparentTemperatureText = rootView.findViewById(R.id.tvWillHome);
        sunriseText = rootView.findViewById(R.id.tvSunrise);
        dewPointText = rootView.findViewById(R.id.tvDewPoint);
        ((TextView) rootView.findViewById(R.id.lbDewPoint)).setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = rootView.findViewById(R.id.tvCloudCover);
        pressureText = rootView.findViewById(R.id.tvPressure);
        sunsetText = rootView.findViewById(R.id.tvSunset);
        weatherIconImage = rootView.findViewById(R.id.ivWeatherHome);
        dayRecyclerView = rootView.findViewById(R.id.rvDay);
        hourRecyclerView = rootView.findViewById(R.id.rvHour);
        TextView viewMoreDay = rootView.findViewById(R.id.llMoreDay);
        TextView viewMoreHour = rootView.findViewById(R.id.llMoreHour);
        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adViewBottomLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // A transparent background lets the layout behind show through the WebView.
        radarWebView.setBackgroundColor(Color.TRANSPARENT);

        viewMoreHour.setOnClickListener(this);
        viewMoreDay.setOnClickListener(this);
        hourRecyclerView.setOnClickListener(this);
        dayRecyclerView.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);
        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        // Lets the swipe-refresh layout intercept touches again whenever the weather scroll view
        // is touched, so a pull at the top can start a refresh.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                refreshLayout.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Pull-to-refresh is enabled only when the weather page is scrolled to the very top. At
        // scrollY 0 a downward swipe refreshes; at any other offset, for example 120, the swipe
        // scrolls the content instead.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0)
                    refreshLayout.setEnabled(true);
                else
                    refreshLayout.setEnabled(false);

            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppActions.shareApp(getActivity());
            }
        });

        rateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppActions.rateApp(getContext());
            }
        });
    }

    /**
     * Always hides the progress dialog and stops the spinner. Only weather replies are parsed,
     * drawn and saved, and the parent's onSuccess runs last.
     */
    @Override
    public void onSuccess(RequestType requestType, String jsonResponse, String id) {
        Log.e(getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.hideProgressDialog();
        refreshLayout.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setRequesting(false);
            // A reply that does not parse to an entity changes nothing on screen or in the cache,
            // but still ends the loading state below.
            final WeatherEntity weatherData = WeatherUtils.parseWeatherEntity(jsonResponse);

            if (weatherData != null) {
                weatherData.setAddressFormatted(address.getFormatted_address());
                // The receipt time is stamped here, so the fifteen- and thirty-minute freshness
                // checks measure from when this reply arrived.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherData);
                if (address != null) {
                    String lat = String.valueOf(address.getGeometry().getLocation().getLat());
                    String lng = String.valueOf(address.getGeometry().getLocation().getLng());
                    // The entity is stored under the same string latitude and longitude key that
                    // setAddress reads, so the next visit to this address can draw it without a
                    // request.
                    ApplicationModules.getInstance().saveWeatherData(getContext(), lat, lng, weatherData);
                }

                WeatherUtils.refreshWidgets(getContext());
            }

            refreshLayout.setRefreshing(false);
            mainActivity.setWeatherLoaded(true);
        }
        super.onSuccess(requestType, jsonResponse, id);
    }

    /**
     * For the home address, the entity is saved to preferences before drawing. A null
     * entity draws nothing.
     */
    private void updateUI(WeatherEntity weatherData) {
        if (isHomeAddress) {
            PreferenceHelper.saveObjectSPR(weatherData, "KEY_ADD_DATABASE_WEATHER", getContext());
        }

        if (weatherData != null) {
            DebugLog.loge("updateUI");
            weatherEntity = weatherData;
            try {
                // The entity's offset is a number of hours as text, possibly fractional. For
                // example, "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. Unparsable text keeps the
                // previous timeOffset.
                float offsetHours = Float.parseFloat(weatherData.getOffset());
                timeOffset = (int) (offsetHours * 60 * 60 * 1000);
            } catch (NumberFormatException nme) {
                //do nothing
            }

            weatherScroll.fullScroll(View.FOCUS_UP);
            adsScroll.fullScroll(View.FOCUS_UP);
            currently = weatherData.getCurrently();
            timezone = weatherData.getTimezone();
            if (isHomeAddress) {
                // For the home address, the location's own offset is replaced by
                // the device's current UTC offset, including daylight saving. For example, a
                // device at UTC+1 in summer gets 3,600,000 + 3,600,000 = 7,200,000 ms. The result
                // is also stored for the home address.
                int currentTimeOffSet = TimeZone.getDefault().getRawOffset();

                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    currentTimeOffSet += TimeZone.getDefault().getDSTSavings();
                }
                if (timeOffset != currentTimeOffSet) {
                    timeOffset = currentTimeOffSet;
                }
                PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
            }

            // Entity times are in seconds and are multiplied by 1000L to milliseconds before being
            // shifted by timeOffset. The L keeps the multiplication in long arithmetic.
            dateText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "EEE")
                    + " " + TimeFormatter.formatDate(currently.getTime() * 1000L, timeOffset, getContext()));
            // updateHourText, called a few lines below, replaces this forecast time with the
            // current clock time at the same offset.
            hourText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, timeOffset, "HH:mm"));
            summaryText.setText(WeatherUtils.getSummaryText(currently.getSummary(), getContext()));
            hourlyData = weatherData.getHourly().getData();
            dailyData = weatherData.getDaily().getData();
            // The first daily entry is taken as today, so the entity must contain at least one
            // day. An empty daily list throws IndexOutOfBoundsException here, and nothing in this
            // method catches it.
            today = dailyData.get(0);
            if (!is12HourFormat()) {
                sunriseText.setText(TimeFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(TimeFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                // In 12-hour mode every period is removed from the formatted time, so a locale
                // marker such as "07:15 a.m." becomes "07:15 am".
                sunriseText.setText(TimeFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                sunsetText.setText(TimeFormatter.formatTime(weatherData.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
            }
            updateHourText();

            // The raw values are shown unchanged with an "F" label, and are otherwise converted
            // through fahrenheitToCelsius with a "C" label.
            if (isFahrenheit()) {
                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
                maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
                temperatureTypeText.setText("F");
            } else {
                // A Celsius reading that rounds to 1 through 9 gets a leading zero, so 5 shows as
                // "05". Zero, negative values and 10 or more are shown as they are.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
                temperatureTypeText.setText("C");
            }

            // Metric wind uses metres per second or kilometres per hour, depending on the stored
            // preference. Otherwise the raw value is rounded and labelled as miles per hour.
            if (isMetric()) {
                if (WeatherUtils.isWindSpeedMps(getContext())) {
                    windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))));
                    speedUnitText.setText(R.string.distance_mpers);
                } else {
                    windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + "");
                    speedUnitText.setText(R.string.distance_km);
                }
            } else {
                windSpeedText.setText(Math.round(currently.getWindSpeed()) + "");
                speedUnitText.setText(R.string.MPH);
            }

            // Cloud cover, humidity and precipitation probability arrive as fractions and are
            // shown as rounded percentages: 0.734 becomes "73%".
            cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
            weatherIconImage.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");
            if (WeatherUtils.isPressureMmHg(getContext())) {
                pressureText.setText(WeatherUtils.hpaToMmHg(currently.getPressure()) + " " + getContext().getString(R.string.mmhg_str));
            } else {
                pressureText.setText(Math.round(currently.getPressure()) + " " + getContext().getString(R.string.hpa_str));
            }

            if (isFahrenheit()) {
                apparentTemperatureText.setText(Math.round(currently.getApparentTemperature()) + "");
                dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            } else {
                apparentTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            }

            if (isMetric()) {
                // The pattern prints up to six decimals and drops trailing zeros, so 0.5 mm shows
                // as "0.5" and 2.0 mm as "2". The imperial branch appends the raw double, for
                // example "0.02 in".
                DecimalFormat decimalFormat = new DecimalFormat("#.######");
                precipitationText.setText(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
            } else {
                precipitationText.setText(currently.getPrecipIntensity() + " in");
            }
            precipProbabilityText.setText(Math.round(currently.getPrecipProbability() * 100.0) + "%");
            uvIndexText.setText(currently.getUvIndex() + "");

            // Both adapters are rebuilt on every draw with the current unit and clock flags. The
            // hourly list formats with the numeric timeOffset, and the daily list is given the
            // timezone string.
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, this);
            LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            hourRecyclerView.setLayoutManager(horizontalLayoutManager);
            hourRecyclerView.setItemAnimator(new DefaultItemAnimator());
            hourRecyclerView.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();

            dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, isFahrenheit(), this, this);
            LinearLayoutManager verticalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            dayRecyclerView.setLayoutManager(verticalLayoutManager);
            dayRecyclerView.setItemAnimator(new DefaultItemAnimator());
            dayRecyclerView.setNestedScrollingEnabled(false);
            // On API 23 and above, the day list gets a 600-pixel minimum height. Nested scrolling
            // is off, so the list scrolls with the page rather than on its own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                dayRecyclerView.setMinimumHeight(600);
            }
            dayRecyclerView.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
            windDirectionText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), getContext()));
            precipTypeImage.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            mainActivity.setBackgroundImage(WeatherUtils.getBackgroundResource(currently.getIcon()));

            weatherScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    refreshLayout.requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });

            // setOnTouchListener keeps only the last listener set. After a draw, touches on the
            // scroll view therefore ask the refresh layout not to intercept, replacing the
            // listener installed in initViews and the one set just above.
            weatherScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    refreshLayout.requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            // Applies the same rule as in initViews: refresh is allowed only at scroll offset 0.
            weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    if (weatherScroll.getScrollY() == 0) {
                        refreshLayout.setEnabled(true);
                    } else {
                        refreshLayout.setEnabled(false);
                    }

                }
            });
        }
    }

    /**
     * Redraws every temperature from the stored currently and today fields, without a new request.
     * The adapters are rebuilt so that the list rows also switch units.
     */
    @Override
    public void onUnitSettingChanged() {
        super.onUnitSettingChanged();
        if (isFahrenheit()) {
            apparentTemperatureText.setText(Math.round(currently.getApparentTemperature()) + "");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTemperatureText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTemperatureText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureTypeText.setText("F");
        } else {
            apparentTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureTypeText.setText("C");
            // Uses the same leading-zero rule as updateUI: rounded Celsius values from 1 to 9 get
            // a "0" prefix.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
            } else {
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            }
        }
        hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, this);
        dailyAdapter = new DailyAdapter(getContext(), dailyData, timezone, isFahrenheit(), this, this);
        hourRecyclerView.setAdapter(hourlyAdapter);
        dayRecyclerView.setAdapter(dailyAdapter);
        dailyAdapter.notifyDataSetChanged();
        hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws only precipitation and wind speed from the stored current conditions, using the same
     * unit choices as updateUI.
     */
    @Override
    public void onDisplaySettingChanged() {
        super.onDisplaySettingChanged();
        if (isMetric()) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            precipitationText.setText(decimalFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.mm_str));
            if (WeatherUtils.isWindSpeedMps(getContext())) {
                windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed()))));
                speedUnitText.setText(R.string.distance_mpers);
            } else {
                windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                speedUnitText.setText(R.string.distance_km);
            }
        } else {
            precipitationText.setText(currently.getPrecipIntensity() + " in");
            windSpeedText.setText(String.valueOf(Math.round(currently.getWindSpeed())));
            speedUnitText.setText(R.string.MPH);
        }
    }

    /**
     * Runs only after a draw has set timezone, which protects the weatherEntity reads below. Only
     * the hourly adapter is rebuilt, because it is the one given the 12-hour flag.
     */
    @Override
    public void onTimeSettingChanged() {
        super.onTimeSettingChanged();
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                sunsetText.setText(TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
            }
            updateHourText();
            hourlyAdapter = new HourlyAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, HomeWeatherFragment.this);
            hourRecyclerView.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Always hides the dialog and stops the spinner. For weather requests it ends the loading
     * state, sets the default background for any error code other than -101, and shows a non-empty
     * error message.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String jsonError) {
        WeatherUtils.hideProgressDialog();
        refreshLayout.setRefreshing(false);
        Log.e(getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setRequesting(false);
            mainActivity.setWeatherLoaded(true);
            if (errorCode != -101) {
                mainActivity.setBackgroundImage(R.drawable.bg1);
            }

            refreshLayout.setRefreshing(false);

            if (!jsonError.isEmpty()) {
                showErrorMessage(jsonError);
            }
        }
        super.onError(requestType, errorCode, jsonError);
    }

    /**
     * Network-level failures reset the background to the default image and stop the spinner.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundImage(R.drawable.bg1);
        refreshLayout.setRefreshing(false);
    }

    /**
     * Opens the full hourly or daily screen with the forecast list, timezone, offset and address
     * name as arguments. The navigation drawer is locked closed while that screen is shown.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.llMoreHour:
                // Nothing opens until updateUI has filled hourlyData.
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new HourlyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                }
                break;
            case R.id.llMoreDay:
                // The daily screen is guarded on hourlyData as well, so it too opens only after a
                // draw.
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;

            // The radar screen opens only when the hosting context is MainActivity; otherwise the
            // click is ignored.
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;

            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadar();
                }
                break;
        }
    }

    /**
     * A loaded radar WebView is stopped, its cache cleared and the WebView destroyed. radarLoaded
     * is then cleared so that radarTimeoutTask no longer touches it.
     */
    @Override
    public void onStop() {
        if (radarWebView != null && radarLoaded) {
            radarWebView.stopLoading();
            radarWebView.clearCache(true);
            radarWebView.destroy();
        }
        stopped = true;
        radarLoaded = false;
        super.onStop();
    }

    /**
     * Row clicks from the adapters open the same daily or hourly screens as the "more" buttons,
     * with the same arguments. There is no emptiness check, because rows only exist once data has
     * been drawn.
     */
    @Override
    public void handleClick(View view, boolean longClick) {
        switch (view.getId()) {
            case R.id.rl_day:
                mainActivity.dailyFragment = new DailyFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timezone);
                bundle.putInt("KEY_OFFSET", timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.dailyFragment, true);
                break;

            case R.id.ll_hour:
                mainActivity.hourlyFragment = new HourlyFragment();
                Bundle hourlyBundle = new Bundle();
                hourlyBundle.putSerializable("KEY_HOURLY", hourlyData);
                hourlyBundle.putString("KEY_TIMEZONE", timezone);
                hourlyBundle.putInt("KEY_OFFSET", timeOffset);
                hourlyBundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyFragment.setArguments(hourlyBundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.showFragment(mainActivity.hourlyFragment, true);
                break;
        }
    }

    /**
     * A day-row click opens the detail for that day. pos indexes the entity's daily list, and that
     * entry's time is passed on. Any exception, such as a position out of range or an address
     * without geometry, is only logged.
     */
    @Override
    public void onItemClick(View view, int pos, boolean longClick) {
        switch (view.getId()) {
            case R.id.tvDayItem:
                try {
                    if (weatherEntity != null) {
                        String addressName = address.getFormatted_address();
                        double lat = address.getGeometry().getLocation().getLat();
                        double lng = address.getGeometry().getLocation().getLng();
                        long time = weatherEntity.getDaily().getData().get(pos).getTime();
                        mainActivity.dayDetailFragment = HourlyWeatherFragment.newInstance(addressName, timezone, lat, lng, time);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.showFragment(mainActivity.dayDetailFragment, true);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
        }
    }

    /**
     * Touches on an hour or day item stop the view pager from intercepting, so horizontal swipes
     * scroll the list instead of switching pages.
     */
    @Override
    public void onHourTouch(View view, int pos) {
        switch (view.getId()) {
            case R.id.ll_day:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;

            case R.id.ll_hour:
                mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the current clock time shifted by timeOffset, not the forecast time. In 24-hour mode
     * the AM/PM label is hidden. In 12-hour mode the marker is shown with periods removed, for
     * example "p.m." becomes "pm". Formatting errors are ignored.
     */
    @Override
    public void updateHourText() {
        try {
            if (!is12HourFormat()) {
                hourText.setText(TimeFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                timeTypeText.setVisibility(View.GONE);
            } else {
                hourText.setText(TimeFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                timeTypeText.setText(TimeFormatter.formatCurrentTime(timeOffset, "a").replaceAll("\\.", ""));
                timeTypeText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            //do nothing
        }
    }
}
