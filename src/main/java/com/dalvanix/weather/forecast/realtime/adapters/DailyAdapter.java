/*
 * Turns a list of DataDay forecasts into RecyclerView rows. The RecyclerView calls
 * onCreateViewHolder, which inflates item_day through createHolder. It then calls
 * onBindViewHolder, which casts the holder and fills it in bindHolder with the day name for
 * timeZone, a weather icon and the two temperatures. Clicks leave by two routes: a tap on the row
 * goes to the ClickHandler with no position, and a tap on the day name goes to the
 * ItemClickListener with the row's position.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ClickHandler;
import com.dalvanix.weather.forecast.realtime.weather.ItemClickListener;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;

/**
 * One row per day with icon, day name and min/max temperature, shown in Fahrenheit as the
 * forecast gives it or converted to Celsius, according to useFahrenheit.
 */
public class DailyAdapter extends RecyclerView.Adapter {

    protected Context context;
    /**
     * Kept as passed rather than copied, so getItemCount and bindHolder read the caller's current
     * list.
     */
    private ArrayList<DataDay> days;
    private ClickHandler dayClickListener;
    private String timeZone;
    private boolean useFahrenheit;
    private ItemClickListener itemClickListener;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder gets its holders only from createHolder, which
        // returns a DailyViewHolder.
        bindHolder((DailyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZone, boolean useFahrenheit, ClickHandler dayClickHandler, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.useFahrenheit = useFahrenheit;
        this.dayClickListener = dayClickHandler;
        this.itemClickListener = itemClickListener;
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;
        public ImageView iconView;
        public RelativeLayout dayLayout;

        public DailyViewHolder(View view) {
            super(view);
            dayText = (TextView) view.findViewById(R.id.tvDayItem);
            minTempText = (TextView) view.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) view.findViewById(R.id.tvMaxTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconDay);
            dayLayout = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }

    public DailyViewHolder createHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DailyViewHolder(view);
    }

    public void bindHolder(final DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);
        String dayName = WeatherUtils.formatDayName(day.getTime(), timeZone, context);
        // The day name is underlined only when an item listener exists, which is the same
        // condition under which the day-name click set below does anything.
        if (itemClickListener != null) {
            // Html.fromHtml with a flags argument exists from API 24 (N) on; older devices get the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(Html.fromHtml("<u>" + dayName + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + dayName + "</u>"));
            }
        } else {
            holder.dayText.setText(dayName);
        }

        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(day.getIcon()));
        // Both unit variants are computed up front, but only one pair is read, depending on
        // useFahrenheit.
        long maxTempF = Math.round(day.getTemperatureMax());
        long minTempF = Math.round(day.getTemperatureMin());
        long maxTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long minTempC = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        if(useFahrenheit) {
            // Values from 0 to 9 get a leading zero: a rounded minimum of 7 shows "07", while 12
            // shows "12" and -3 shows "-3". The printed text rounds the raw value again, which
            // gives the same number as minTempF.
            if(minTempF < 10 && minTempF >= 0) {
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));
            }

            if(maxTempF < 10 && maxTempF >= 0) {
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
            }
        } else {
            // The same padding applies to the converted value, so a fahrenheitToCelsius result
            // of 5.2 shows "05".
            if(maxTempC < 10 && maxTempC >= 0) {
                // Rounding happens after the conversion, so both the padding test and the text use
                // the rounded Celsius value.
                holder.maxTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if(minTempC < 10 && minTempC >= 0) {
                holder.minTempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        // Both listeners are set again on every bind because holders are recycled, and a new
        // listener replaces the one left from the row shown before.
        holder.dayLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (dayClickListener != null) {
                    dayClickListener.handleClick(view, false);
                }
            }
        });

        // position is captured at bind time, so the index sent is the one this row had when it was
        // last bound.
        holder.dayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(view, position, false);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
