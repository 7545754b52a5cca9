/*
 * Shows a list of daily forecast rows passed in through the fragment arguments, with the location
 * name in a toolbar and a banner at the bottom. onCreateView inflates the layout and runs
 * setupViews, which reads the arguments, fills adapterItems from days and binds a
 * WeatherDetailsAdapter in DAILY mode. The unit and display setting callbacks rebuild the adapter
 * over the same adapterItems with freshly read settings. They rely on setupViews having already
 * set timezone, offset and the list view.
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
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;

public class DailyFragment extends BaseFragment {

    /**
     * Untyped list that the adapter reads; updateItems refills it in place, so the same instance
     * stays shared with every adapter built later.
     */
    private ArrayList<Object> adapterItems = new ArrayList<>();
    private String addressName;

    private LinearLayout bannerBottom;

    private ListView dayList;

    private ArrayList<DataDay> days = new ArrayList<>();
    private WeatherDetailsAdapter adapter;
    private int offset = 0;
    private String timezone;

    private TextView addressNameView;
    private Toolbar toolbar;
    private View rootView;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        rootView = inflater.inflate(R.layout.fragment_list_day, viewGroup, false);

        // Shared counter in ForecastMode, incremented once for each view this fragment inflates.
        ForecastMode.viewCreateCount++;

        // Must follow the inflate, since setupViews looks up every view through rootView.
        setupViews();
        return rootView;
    }

    private void updateItems() {
        adapterItems.clear();
        adapterItems.addAll(days);
    }

    private void setupViews() {
        toolbar = rootView.findViewById(R.id.toolbar_daily);
        addressNameView = rootView.findViewById(R.id.tv_address_name);
        dayList = rootView.findViewById(R.id.lvDay);
        bannerBottom = rootView.findViewById(R.id.ll_banner_bottom);

        // The hosting context is cast to AppCompatActivity so the toolbar can become its action
        // bar; a host of another type would throw here.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadBanner();

        Bundle bundle = getArguments();
        // The arguments carry the "KEY_DAY" list, the offset, the timezone and the address name; a
        // missing int offset reads as 0.
        days = (ArrayList<DataDay>) bundle.getSerializable("KEY_DAY");
        offset = bundle.getInt("KEY_OFFSET");
        timezone = bundle.getString("KEY_TIMEZONE");
        addressName = bundle.getString("KEY_ADDRESS_NAME");

        addressNameView.setText(addressName);

        // Copies days into adapterItems before the adapter is built, so the adapter has the rows
        // on its first layout.
        updateItems();

        // The daily rows go in the third argument and the second stays null; HourlyFragment fills
        // these two the other way round.
        adapter = new WeatherDetailsAdapter(getActivity(),
                null,
                adapterItems,
                timezone,
                offset,
                ForecastMode.DAILY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        dayList.setAdapter(adapter);

        // An empty list hides the list view and asks the background listener for the
        // search-location background instead.
        if (adapterItems.size() == 0) {
            dayList.setVisibility(View.GONE);
            backgroundListener.changeBackground(R.drawable.bg_search_location);
        } else
            dayList.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    public void loadBanner() {
        AdManager.showBanner(bannerBottom, ForecastMode.bottomBannerAd);
    }

    @Override
    public void onUnitSettingChanged() {
        super.onUnitSettingChanged();

        // A new adapter is built rather than updated so that isFahrenheit and isMetric are read
        // again; the item list itself is not reloaded.
        adapter = new WeatherDetailsAdapter(getActivity(),
                null,
                adapterItems,
                timezone,
                offset,
                ForecastMode.DAILY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDisplaySettingChanged() {
        super.onDisplaySettingChanged();

        // Same full rebuild as for units, here so that a changed display setting reaches the
        // adapter.
        adapter = new WeatherDetailsAdapter(getActivity(),
                null,
                adapterItems,
                timezone,
                offset,
                ForecastMode.DAILY,
                isFahrenheit(),
                isMetric(),
                is12HourFormat()
        );
        dayList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

}
