/*
 * Fills a vertical chart with one row per RadarModel, each showing a minimum label, a maximum
 * label and a colored bar. Values are shown unchanged when the settings unit is "C", and otherwise
 * pass through WeatherUtils.toFahrenheit and are rounded. The bar color depends only on the row's
 * position and not on the temperatures, so the order of the list decides the color bands.
 */
package com.dalvanix.weather.forecast.realtime.activities.radar.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.models.AppSettings;
import com.dalvanix.weather.forecast.realtime.models.radar.RadarModel;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.tempoegyptl.zakpro.R;

import java.util.List;

public class TemperatureChartAdapter extends RecyclerView.Adapter<TemperatureChartAdapter.TemperatureChartHolder> {
    private Context context;
    private List<RadarModel> models;
    private AppSettings settings;

    public TemperatureChartAdapter(Context context, List<RadarModel> models, AppSettings settings) {
        this.context = context;
        this.models = models;
        this.settings = settings;
    }

    @Override
    public TemperatureChartHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chart, parent, false);
        return new TemperatureChartHolder(view);
    }

    @Override
    public void onBindViewHolder(TemperatureChartHolder holder, int position) {
        bindChart(holder, position);
    }

    public void bindChart(TemperatureChartHolder holder, int position) {
        // Any unit other than "C" (case ignored) goes through the conversion branch.
        if (settings.temperature.equalsIgnoreCase("C")) {
            // Concatenating with "" turns the stored number into text without rounding or
            // formatting.
            holder.minTemperatureView.setText("" + models.get(position).minTemperature);
            holder.maxTemperatureView.setText("" + models.get(position).maxTemperature);
        } else {
            // Math.round rounds to the nearest whole number with halves going up, so a converted
            // 70.5 shows as 71 and 70.4 shows as 70.
            long minTempF = Math.round(WeatherUtils.toFahrenheit(models.get(position).minTemperature));
            long maxTempF = Math.round(WeatherUtils.toFahrenheit(models.get(position).maxTemperature));
            holder.minTemperatureView.setText(WeatherUtils.formatNumber(minTempF));
            holder.maxTemperatureView.setText(WeatherUtils.formatNumber(maxTempF));
        }

        // Positions fall into bands of three rows (0–2, 3–5, up to 15–17), then a two-row band at
        // 18–19, then three-row bands at 20–22 and 23–25, and a last band at 26–30. For example,
        // position 19 takes the seventh branch. Positions above 30 match no branch and leave the
        // bar's background as it was.
        if (position >= 0 && position < 3) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.temp_color3));
        } else if (position < 6) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.temp_color5));
        } else if (position < 9) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.temp_color7));
        } else if (position < 12) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.temp_color9));
        } else if (position < 15) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.color11));
        } else if (position < 18) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.color13));
        } else if (position < 20) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.color15));
        } else if (position < 23) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.color16));
        } else if (position < 26) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.color17));
        } else if (position <= 30) {
            holder.barView.setBackgroundColor(context.getResources().getColor(R.color.color18));
        }
    }


    @Override
    public int getItemCount() {
        // The row count follows the list passed to the constructor, so the chart shows exactly one
        // row per model.
        return models.size();
    }

    public class TemperatureChartHolder extends RecyclerView.ViewHolder {
        TextView minTemperatureView;
        TextView maxTemperatureView;
        LinearLayout barView;

        public TemperatureChartHolder(View itemView) {
            super(itemView);
            minTemperatureView = (TextView) itemView.findViewById(R.id.tv_temperature_chart_left);
            maxTemperatureView = (TextView) itemView.findViewById(R.id.tv_temperature_chart_right);
            barView = (LinearLayout) itemView.findViewById(R.id.ll_temperature_chart);
        }
    }
}
