/*
 * Builds the radar type menu. It inflates a layout, loads the type list, restores or seeds the
 * saved selection, and wires a two-column grid adapter that calls back here when a row is tapped.
 * The constructor runs these steps in order, because populate needs the types and the selected
 * type that loadTypes sets. A tap is accepted only while the network is reachable.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar.views;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.dalvanix.weather.forecast.realtime.activities.radar.RadarView;
import com.dalvanix.weather.forecast.realtime.activities.radar.adapters.RadarTypeAdapter;
import com.dalvanix.weather.forecast.realtime.base.BaseView;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeProvider;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.radar.RadarType;
import com.tempoegyptl.zakpro.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop-down grid of radar types. It persists the chosen type and reports changes to the screen.
 */
public class RadarTypeMenuView extends BaseView implements RadarTypeListener {
    private Context context;
    private View root;
    private RecyclerView list;
    private RadarTypeAdapter adapter;
    private List<RadarType> types = new ArrayList<>();
    private String selectedType = "";
    private RadarView host;

    public RadarTypeMenuView(Context context, RadarView host) {
        super(context);
        this.host = host;
        this.context = context;
        setupMenu();
    }

    public void setupMenu() {
        root = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(root);
        loadTypes();
        populate();
    }

    private void loadTypes() {
        // Clearing first keeps the list from growing if loadTypes runs again. The adapter later
        // receives this same list object.
        types.clear();
        types.addAll(RadarTypeProvider.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // When nothing is stored yet, the first provided type becomes the selection and is saved.
        // This means the provider must return at least one type here.
        if (selectedType.isEmpty()) {
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void populate() {
        adapter = new RadarTypeAdapter(context, types, this, selectedType);
        list = (RecyclerView) root.findViewById(R.id.rv_drop_menu);
        // The grid has two columns, so types fill it two per row in list order.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(context, 2);
        list.setLayoutManager(layoutManager);
        list.setItemAnimator(new DefaultItemAnimator());
        list.setAdapter(adapter);
    }

    @Override
    public void onTypeSelected(RadarType type) {
        // Without a connection the tap only shows a toast. The stored type, the highlight and the
        // host are all left unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            // The selection is saved before the radar screen is told, so the stored value already
            // matches the new type when the screen reacts.
            selectedType = type.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            host.onRadarTypeChanged(type);
        }
    }
}
