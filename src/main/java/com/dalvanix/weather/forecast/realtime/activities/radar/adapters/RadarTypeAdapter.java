/*
 * Shows radar types as a grid of tappable rows and highlights the row whose type string matches
 * the current selection. The menu view supplies the list, the listener and the initial selection.
 * A tap goes straight back to the listener, and the menu view then calls setSelectedType, which
 * redraws every row so the highlight moves.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.activities.radar.views.RadarTypeListener;
import com.dalvanix.weather.forecast.realtime.models.radar.RadarType;
import com.tempoegyptl.zakpro.R;

import java.util.List;

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeHolder> {
    private Context context;
    private List<RadarType> types;
    private RadarTypeListener listener;
    /**
     * Compared with each RadarType.type ignoring case, so "Rain" and "rain" select the same row.
     * If no type matches, every row is drawn in the inactive style.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> types, RadarTypeListener listener, String typeSelected) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = typeSelected;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // A full refresh is needed because both the previously selected row and the newly selected
        // row must be redrawn.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeHolder holder, int position) {
        bindRadarType(holder, position);
    }

    public void bindRadarType(RadarTypeHolder holder, int position) {
        final RadarType type = types.get(position);
        holder.titleView.setText(type.title);

        // Both branches set the icon, the background and the text color, so a recycled holder
        // never keeps the look of the row it showed before.
        if (type.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(type.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(type.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The listener captures this row's RadarType, so a tap reports the type bound here even
        // after later scrolling.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTypeSelected(type);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type lets any holder be reused at any
        // position.
        return 0;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    public class RadarTypeHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public RadarTypeHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            container = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }
}
