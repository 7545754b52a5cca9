/*
 * Shows hourly forecast rows from the fragment arguments in a list, under a toolbar with the
 * location name and a fixed hourly title, with a banner at the bottom. onCreateView inflates the
 * layout and calls setupViews, which reads the arguments, copies hours into adapterItems and binds
 * a WeatherDetailsAdapter in HOURLY mode. Three setting callbacks, for units, display and time,
 * each replace the adapter over the same adapterItems so that its flags are read again. They
 * depend on setupViews having set timezone, offset and the list view first.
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
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;

public class HourlyFragment extends BaseFragment {

    /**
     * Single list instance handed to every adapter this fragment creates; updateItems changes its
     * contents, never the reference.
     */
    private ArrayList<Object> adapterItems = new ArrayList<>();
    private String addressName;

    private LinearLayout bannerBottom;

    private ListView hourlyList;
    private ArrayList<DataHour> hours = new ArrayList<>();

    private WeatherDetailsAdapter adapter;
    private int offset = 0;
    private String timezone;

    private TextView addressNameView;
    private TextView hourlyTimeView;
    private Toolbar toolbar;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_list_hourly, viewGroup, false);

        // Counts each hourly view creation in the shared ForecastMode counter.
        ForecastMode.viewCreateCount++;

        setupViews();
        return rootView;
    }

    private void updateItems() {
        // When the "KEY_HOURLY" argument is absent, hours becomes null and adapterItems keeps its
        // previous contents, so on a first creation the list stays empty.
        if (hours != null) {
            adapterItems.clear();
            adapterItems.addAll(hours);
        }
    }

    private void setupViews() {
        toolbar = rootView.findViewById(R.id.toolbar_hourly);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        hourlyTimeView = rootView.findViewById(R.id.tv_hourly_time);
        hourlyList = rootView.findViewById(R.id.lvHour);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);

        // Casts the host to AppCompatActivity to install the hourly toolbar as its action bar,
        // with the title and the up button shown.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadBanner();

        Bundle bundle = getArguments();
        // updateItems runs before timezone and offset are read; it needs only hours, so this order
        // does not change the result.
        hours = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");

        updateItems();

        timezone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        addressName = bundle.getString("KEY_ADDRESS_NAME");
        addressNameView.setText(addressName);
        // The title comes from a string resource rather than the arguments, so it is the same for
        // every location.
        hourlyTimeView.setText(getContext().getString(R.string.title_hourly_weather));

        // The hourly rows go in the second argument and the third stays null, the reverse of the
        // daily screen.
        adapter = new WeatherDetailsAdapter(getActivity(),
                adapterItems,
                null,
                timezone,
                offset,
                ForecastMode.HOURLY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Checked after the adapter is attached: with no rows the list is hidden and the
        // search-location background is requested.
        if (adapterItems.size() == 0) {
            hourlyList.setVisibility(View.GONE);
            backgroundListener.changeBackground(R.drawable.bg_search_location);

        } else
            hourlyList.setVisibility(View.VISIBLE);
    }

    public void loadBanner() {
        AdManager.showBanner(bannerBottom, ForecastMode.bottomBannerAd);
    }

    @Override
    public void onUnitSettingChanged() {
        super.onUnitSettingChanged();

        // Rebuilds the adapter so that the new unit flags take effect; timezone, offset and items
        // stay as setupViews left them.
        adapter = new WeatherDetailsAdapter(getActivity(),
                adapterItems,
                null,
                timezone,
                offset,
                ForecastMode.HOURLY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingChanged() {
        super.onDisplaySettingChanged();

        // A display change is handled by the same full rebuild.
        adapter = new WeatherDetailsAdapter(getActivity(),
                adapterItems,
                null,
                timezone,
                offset,
                ForecastMode.HOURLY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onTimeSettingChanged() {
        super.onTimeSettingChanged();

        // Unlike DailyFragment, this screen also reacts to time setting changes, rebuilding the
        // adapter so that is12HourFormat is read again.
        adapter = new WeatherDetailsAdapter(getActivity(),
                adapterItems,
                null,
                timezone,
                offset,
                ForecastMode.HOURLY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        hourlyList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
