/*
 * Shows the hourly forecast for one place and start time as a list, with a banner ad at the
 * bottom. newInstance packs the place name, time zone, coordinates and start time into the
 * arguments, and onCreate reads them back and creates the request helper. onCreateView builds the
 * screen and starts loading only when a place name was supplied. Loading tries the cache first; on
 * a miss with a network connection it sends a request, and onSuccess parses the reply, shows it
 * and saves it to the cache. showWeather turns the entity into the dated title, the hourly rows
 * and a fresh adapter.
 */
package com.dalvanix.weather.forecast.realtime.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.adapters.WeatherDetailsAdapter;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.network.WeatherRequest;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.util.TimeFormatter;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class HourlyWeatherFragment extends BaseFragment {

    /**
     * Backing list for the adapter; updateHourlyList refills this same instance rather than
     * replacing it.
     */
    private ArrayList<Object> hourlyData = new ArrayList<>();
    private WeatherRequest weatherRequester;
    private String addressName;
    private String timeZone;
    private double latitude;
    private double longitude;
    private long timestamp;
    /**
     * Offset in milliseconds taken from the entity; it stays 0 until an offset string parses.
     */
    private int timeOffset = 0;
    /**
     * Guards that the date is added to the title only once per inflated title view; initViews
     * resets it.
     */
    private boolean titleSet = false;

    private View rootView;
    private View progressBar;

    private Toolbar toolbar;
    private TextView addressView;
    private TextView timeView;
    private ListView listView;
    private WeatherDetailsAdapter adapter;
    private LinearLayout bannerLayout;

    /**
     * The keys written here must match those read in onCreate, and the presence of "address_name"
     * is what onCreate checks.
     */
    public static HourlyWeatherFragment newInstance(String addressName, String timeZone, double latitude, double longitude, long time) {
        Bundle args = new Bundle();
        DebugLog.loge("address_name: " + addressName);
        args.putString("address_name", addressName);
        args.putString("timeZone", timeZone);
        args.putDouble("latitude", latitude);
        args.putDouble("longitude", longitude);
        args.putLong("time", time);
        HourlyWeatherFragment fragment = new HourlyWeatherFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without the arguments, addressName stays null and weatherRequester is never created, so
        // onCreateView returns the base view and never starts a load.
        if (arguments != null && arguments.containsKey("address_name")) {
            addressName = arguments.getString("address_name");
            timeZone = arguments.getString("timeZone");
            latitude = arguments.getDouble("latitude");
            longitude = arguments.getDouble("longitude");
            timestamp = arguments.getLong("time");
            weatherRequester = new WeatherRequest(this);
            DebugLog.loge("address_name: " + addressName);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (addressName != null) {
            rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
            initViews();
            loadHourlyWeather();
            return rootView;
        } else {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
    }

    private void initViews() {
        // The progress bar id comes from the Google Play services R class, not the app's own R.
        progressBar = rootView.findViewById(com.google.android.gms.R.id.progressBar);
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressView = rootView.findViewById(R.id.tv_address_name);
        timeView = rootView.findViewById(R.id.tv_hourly_time);
        // A new title view was just inflated, so its date has not been added yet.
        titleSet = false;
        listView = rootView.findViewById(R.id.lvHour);
        bannerLayout = rootView.findViewById(R.id.ll_banner_bottom);

        loadBannerAd();

        // The spinner stays visible until a cache hit, a missing network, or a request callback
        // hides it.
        progressBar.setVisibility(View.VISIBLE);
        addressView.setText(addressName);
        // Only the bare title here; showWeather appends the date once data arrives.
        timeView.setText(getContext().getString(R.string.title_hourly_weather));
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Needs initViews to have run first, because it uses progressBar and, through showWeather, the
     * list and title views.
     */
    public void loadHourlyWeather() {
        // The cache is looked up by the place and the start timestamp. A hit skips the network
        // entirely.
        WeatherEntity hourlyWeatherData = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), latitude, longitude, timestamp);
        if (hourlyWeatherData != null) {
            progressBar.setVisibility(View.GONE);
            showWeather(hourlyWeatherData);
        } else {
            // With no cache entry and no connection, the list is left as it was and only a toast
            // is shown.
            if (!UtilsLib.isNetworkConnect(getContext())) {
                UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                progressBar.setVisibility(View.GONE);
            } else {
                // The reply comes back asynchronously in onSuccess or onError.
                weatherRequester.requestHourlyWeather(latitude, longitude, timestamp);
            }
        }
    }

    public void loadBannerAd() {
        AdManager.showBanner(bannerLayout, ForecastMode.bannerAd);
    }

    private void updateHourlyList(List<DataHour> hours) {
        // A null list leaves the previous rows in place instead of clearing them.
        if (hours != null) {
            hourlyData.clear();
            hourlyData.addAll(hours);
        }
    }

    public void showWeather(WeatherEntity currentEntity) {
        if (currentEntity != null) {
            // For example, an offset of "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms; a malformed
            // value keeps the previous timeOffset.
            try {
                // offset is given in hours, converted to milliseconds
                timeOffset = (int) (Float.parseFloat(currentEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (NumberFormatException e) {
            }

            // The date is appended to each new title view only once. For example, a timestamp of
            // 1,500,000,000 s becomes 1,500,000,000,000 ms before formatting.
            if (!titleSet) {
                long localTime = timestamp * 1000L;
                String dateString = TimeFormatter.formatDate(localTime, timeOffset, getContext());
                timeView.setText(getContext().getString(R.string.title_hourly_weather) + " " + dateString);
                titleSet = true;
            }

            updateHourlyList(currentEntity.getHourly().getData());
            timeZone = currentEntity.getTimezone();
            // A new adapter is built on each call over the shared hourlyData, using the unit and
            // clock settings from the base fragment.
            adapter = new WeatherDetailsAdapter(getActivity(), hourlyData, null,
                    currentEntity.getTimezone(), timeOffset, ForecastMode.HOURLY, isFahrenheit(), isMetric(), is12HourFormat());
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // An empty forecast hides the list and switches the main activity to the search
            // background.
            if (hourlyData.size() == 0) {
                listView.setVisibility(View.GONE);
                mainActivity.setBackgroundImage(R.drawable.bg_search_location);
            } else {
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSuccess(RequestType actionType, String response, String key) {
        super.onSuccess(actionType, response, key);
        progressBar.setVisibility(View.GONE);

        // Only hourly replies are handled here; clearing the requesting flag lets the requester
        // send again.
        if (actionType.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
            weatherRequester.setRequesting(false);
            WeatherEntity data = WeatherUtils.parseWeatherEntity(response);
            if (data != null) {
                try {
                    // A parsed entity without a current block is neither shown nor cached.
                    if (data.getCurrently() != null) {
                        showWeather(data);
                        // Saved under the key that came with the response, and only after it has
                        // been shown, so a failure in showWeather skips the save.
                        ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), key, data);
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        }
    }

    @Override
    public void onError(RequestType actionType, int responseCode, String errorMessage) {
        super.onError(actionType, responseCode, errorMessage);
        // Errors only hide the spinner here; any message is left to the base class.
        progressBar.setVisibility(View.GONE);
    }
}
