/*
 * Fills one RecyclerView cell per DataHour with a weather icon, a whole-degree temperature and a
 * clock time. createHolder inflates item_hour_view and bindHolder fills it. Temperatures are shown
 * in Fahrenheit as given or converted through WeatherUtils, and times are formatted by
 * TimeFormatter from the hour's seconds plus timeOffset. Each cell reports clicks to the
 * ClickHandler, and it reports every touch event, with its position, to the HourTouchListener.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.util.TimeFormatter;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ClickHandler;
import com.dalvanix.weather.forecast.realtime.weather.HourTouchListener;
import com.tempoegyptl.zakpro.R;

import java.util.ArrayList;

public class HourlyAdapter extends RecyclerView.Adapter {

    protected Context context;
    private ArrayList<DataHour> hours;
    private ClickHandler clickListener;
    private HourTouchListener touchListener;
    private boolean useFahrenheit;
    /**
     * Handed unchanged to TimeFormatter.formatTime for every hour.
     */
    private int timeOffset = 0;
    private boolean is12Hour;

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindHolder((HourlyViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public HourlyAdapter(Context context, ArrayList<DataHour> hours, int timeOffset, boolean useFahrenheit, boolean is12Hour, ClickHandler clickListener, HourTouchListener touchListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;
        this.is12Hour = is12Hour;
        this.useFahrenheit = useFahrenheit;
        this.clickListener = clickListener;
        this.touchListener = touchListener;
    }

    public class HourlyViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView tempText;
        public ImageView iconView;
        private LinearLayout layout;

        public HourlyViewHolder(View view) {
            super(view);
            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            tempText = (TextView) view.findViewById(R.id.tvTemperature);
            iconView = (ImageView) view.findViewById(R.id.ivIconHourly);
            layout = (LinearLayout) view.findViewById(R.id.ll_hour);
        }
    }

    public HourlyViewHolder createHolder(final ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourlyViewHolder(view);
    }

    public void bindHolder(final HourlyViewHolder holder, final int position) {
        DataHour hour = hours.get(position);
        holder.iconView.setImageResource(WeatherUtils.getWeatherIcon(hour.getIcon()));

        if(useFahrenheit) {
            // Rounded to the nearest whole degree and shown without the leading-zero padding that
            // DailyAdapter applies.
            holder.tempText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.tempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }

        if (!is12Hour) {
            // getTime is taken as seconds and scaled to milliseconds. The long literal keeps the
            // product in long arithmetic, since 3,000,000 seconds times 1000 already exceeds the
            // int maximum of 2,147,483,647.
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            // Every dot is stripped after formatting, so a locale that writes the marker as "p.m."
            // shows "pm". The dot is escaped because replaceAll takes a regular expression.
            holder.hourText.setText(TimeFormatter.formatTime(hour.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.handleClick(view, false);
                }
            }
        });

        // Returning false leaves the event unconsumed, so the click listener set just above still
        // fires. The touch listener is called for every motion event without a null check, so the
        // constructor needs a non-null HourTouchListener.
        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchListener.onHourTouch(v, position);
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
