/*
 * Shows a collapsible temperature legend on the radar screen: a list of temperature rows from
 * RadarModelProvider, a unit label, and a button that hides or shows the panel. setupView inflates
 * the layout and then calls populate, which looks up the views, attaches the chart adapter and
 * sets the label from the settings. The collapsed flag is the only state kept between clicks, and
 * it decides which icon and animation the next click uses.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar.views;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.activities.radar.RadarView;
import com.dalvanix.weather.forecast.realtime.activities.radar.adapters.TemperatureChartAdapter;
import com.dalvanix.weather.forecast.realtime.base.BaseView;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarModelProvider;
import com.dalvanix.weather.forecast.realtime.models.AppSettings;
import com.dalvanix.weather.forecast.realtime.models.radar.RadarModel;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;
import java.util.List;

public class TemperatureRadarView extends BaseView implements View.OnClickListener {
    private Context context;
    private View root;
    /**
     * Starts false, so the panel counts as expanded until the first toggle.
     */
    private boolean collapsed = false;
    private RecyclerView list;
    private TemperatureChartAdapter adapter;
    private ImageView toggleIcon;
    private Animation slideUpAnimation;
    private Animation slideDownAnimation;
    private LinearLayout panel;
    private FrameLayout toggleButton;
    private List<RadarModel> models = new ArrayList<>();
    private RadarView host;
    private AppSettings settings;
    private TextView unitLabel;

    public TemperatureRadarView(Context context, RadarView host, AppSettings settings) {
        super(context);
        this.context = context;
        this.host = host;
        this.settings = settings;
        setupView();
    }

    public void setupView() {
        root = LayoutInflater.from(context).inflate(R.layout.subview_temperature_radar, null);
        addView(root);
        populate();
    }

    @Override
    protected void populate() {
        models.clear();
        // The field is replaced by the provider's list, and that list is the one the adapter
        // receives below.
        models = RadarModelProvider.getRadarModels();
        toggleIcon = (ImageView) root.findViewById(R.id.iv_menu_chart_radar);
        panel = (LinearLayout) root.findViewById(R.id.view_temperature_radar);
        toggleButton = (FrameLayout) root.findViewById(R.id.btn_menu_chart_radar);
        list = (RecyclerView) root.findViewById(R.id.rv_temperature_radar);
        unitLabel = (TextView) root.findViewById(R.id.tv_type_temperate_radar);

        adapter = new TemperatureChartAdapter(context, models, settings);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // This view handles the click itself and tells buttons apart by id in onClick.
        toggleButton.setOnClickListener(this);

        // Only "F" (case ignored) shows the Fahrenheit label. Every other setting shows Celsius.
        if (settings.temperature.equalsIgnoreCase("F")) {
            unitLabel.setText("° F");
        } else {
            unitLabel.setText("° C");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_menu_chart_radar) {
            // Both animations are loaded again on each click, and each toggle uses only one of
            // them.
            slideUpAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_up);
            slideDownAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_down);

            // The flag is flipped before the branch, so the first click runs the collapsing branch.
            collapsed = !collapsed;

            if (collapsed) {
                toggleIcon.setImageResource(R.drawable.ic_button_widen);
                panel.setAnimation(slideUpAnimation);
                // INVISIBLE, unlike GONE, keeps the panel's space in the layout while it is
                // hidden.
                panel.setVisibility(View.INVISIBLE);
            } else {
                toggleIcon.setImageResource(R.drawable.ic_button_compact);
                panel.setAnimation(slideDownAnimation);
                panel.setVisibility(View.VISIBLE);
            }
        }
    }
}
