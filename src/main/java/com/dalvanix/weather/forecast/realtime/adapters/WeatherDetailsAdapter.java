/*
 * Supplies the rows of a list that shows weather details, one row per hour or per day depending on
 * the forecast mode. The mode and the unit flags are set once in the constructor and are read on
 * every call. getCount and getItem pick the hourly or daily list, and getView fills a recycled or
 * newly inflated row from a DataHour or DataDay. Raw values are treated as Fahrenheit, inches, mph
 * and hPa, and they are converted only when the matching flag or stored preference asks for it.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.NativeExpressAdView;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.util.TimeFormatter;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Holds DataHour objects as plain Object, and getView casts them back when the mode is HOURLY.
	 * The list reference is stored as given, so later changes to it show up through getCount and
	 * getItem.
	 */
	private ArrayList<Object> hourlyItems;
	/**
	 * Holds DataDay objects as plain Object, and getView casts them back when the mode is DAILY.
	 */
	private ArrayList<Object> dailyItems;
	/**
	 * Passed unchanged to TimeFormatter for every time and date string in both modes.
	 */
	private int timeOffset = 0;
	/**
	 * Read only in daily mode, where WeatherUtils.formatDay uses it to build the day label.
	 */
	private String timeZone = "";
	/**
	 * Chooses the list in getCount and getItem and the branch that fills a row in getView. equals
	 * is called on it, so it must not be null.
	 */
	private ForecastMode mode;
	/**
	 * When true, temperatures are shown as they arrive with an "F" label; otherwise each one goes
	 * through fahrenheitToCelsius first.
	 */
	private boolean useFahrenheit;
	/**
	 * When true, precipitation is shown in mm and wind in m/s or km/h; otherwise the raw inch and
	 * mph values are printed.
	 */
	private boolean useMetric;
	/**
	 * Selects the "hh:mm a" pattern instead of "HH:mm" for hourly times.
	 */
	private boolean use12HourFormat;

	/**
	 * Stores each argument as given, with no copying or checks, so both lists and the mode must be
	 * ready before the list first asks for rows.
	 */
	public WeatherDetailsAdapter(Context context,
			ArrayList<Object> hourlyItems, ArrayList<Object> dailyItems,
			String timeZone, int timeOffset, ForecastMode mode,
			boolean useFahrenheit, boolean useMetric, boolean use12HourFormat) {
		this.context = context;
		this.hourlyItems = hourlyItems;
		this.dailyItems = dailyItems;
		this.timeOffset = timeOffset;
		this.timeZone = timeZone;
		this.mode = mode;
		this.useFahrenheit = useFahrenheit;
		this.useMetric = useMetric;
		this.use12HourFormat = use12HourFormat;
	}

	@Override
	public int getCount() {
		// Any mode other than DAILY counts the hourly list, so getCount and getItem always agree
		// on which list the positions index.
		return mode.equals(ForecastMode.DAILY) 
			? dailyItems.size() 
			: hourlyItems.size();
	}

	@Override
	public Object getItem(int position) {
		// position must lie within the list chosen by mode; ArrayList.get throws for any index
		// outside 0 to size minus 1.
		return mode.equals(ForecastMode.DAILY) 
			? dailyItems.get(position) 
			: hourlyItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row's position doubles as its id.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

    /**
     * Caches the child views of one row. It is stored as the row's tag, so a recycled row skips
     * the findViewById lookups.
     */
    public class ViewHolder {
        ViewGroup adsContainer;
        TextView windChillText;
        TextView dewPointText;
        TextView timeText;
        TextView dateText;
        TextView cloudCoverText;
        TextView precipitationText;
        TextView humidityText;
        TextView windSpeedText;
        TextView windDirectionText;
        TextView precipProbabilityText;
        TextView uvIndexText;
        TextView pressureText;
        ImageView weatherIcon;
        TextView temperatureText;
        TextView minTemperatureText;
        TextView maxTemperatureText;
        LinearLayout minMaxTemperatureLayout;
        LinearLayout temperatureLayout;
        TextView dayText;
        View blurImage;
        TextView unitLabel;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 1) {
            ViewHolder viewHolder;

            if (view == null) {
                viewHolder = new ViewHolder();
                view = LayoutInflater.from(context)
                        .inflate(R.layout.native_ads_layout, parent, false);
                viewHolder.adsContainer = (ViewGroup) view.findViewById(R.id.ll_ads_container);
                viewHolder.adsContainer.removeAllViews();

                NativeExpressAdView nativeAd = (NativeExpressAdView) getItem(position);
                AdManager.showNativeAd(viewHolder.adsContainer, nativeAd);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            viewHolder.adsContainer.setBackgroundDrawable(null);

        } else {
            // Detail row: the row is inflated and its children are looked up only when there is no
            // view to recycle.
            ViewHolder viewHolder;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.item_list_details_wethear, null);
                viewHolder.timeText = (TextView) view.findViewById(R.id.tvTimeHour);
                viewHolder.dateText = (TextView) view.findViewById(R.id.tvDateHourly);
                viewHolder.humidityText = (TextView) view.findViewById(R.id.tvHumidity);
                viewHolder.precipitationText = (TextView) view.findViewById(R.id.tvPrecipitation);
                viewHolder.windSpeedText = (TextView) view.findViewById(R.id.tvWidSpeed);
                viewHolder.precipProbabilityText = (TextView) view.findViewById(R.id.tvPrecipProbability);
                viewHolder.uvIndexText = (TextView) view.findViewById(R.id.tvUvIndex);
                viewHolder.windChillText = (TextView) view.findViewById(R.id.tvWillChill);
                viewHolder.dewPointText = (TextView) view.findViewById(R.id.tvDewPoint);
                viewHolder.cloudCoverText = (TextView) view.findViewById(R.id.tvCloudCover);
                viewHolder.pressureText = (TextView) view.findViewById(R.id.tvPressure);
                viewHolder.weatherIcon = (ImageView) view.findViewById(R.id.ivWeather);
                viewHolder.temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
                viewHolder.minTemperatureText = (TextView) view.findViewById(R.id.tvMinTemperature);
                viewHolder.maxTemperatureText = (TextView) view.findViewById(R.id.tvMaxTemperature);
                viewHolder.windDirectionText = (TextView) view.findViewById(R.id.tvWindDrect);
                viewHolder.dayText = (TextView) view.findViewById(R.id.tvDay);
                viewHolder.unitLabel = (TextView) view.findViewById(R.id.tvTypeTemperature);
                viewHolder.temperatureLayout = (LinearLayout) view.findViewById(R.id.llTemperature);
                viewHolder.minMaxTemperatureLayout = (LinearLayout) view.findViewById(R.id.llMinMaxTemperature);
                viewHolder.blurImage = view.findViewById(R.id.img_blur);
                // Lets the else branch below get the holder back when the list hands this view in
                // again as convertView.
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Visibility is reset on every bind because a recycled row keeps whatever state its
            // last use left behind.
            viewHolder.blurImage.setVisibility(View.GONE);
            viewHolder.dateText.setVisibility(View.VISIBLE);

            // An hourly row shows one temperature, so the day label and the min/max block are
            // hidden.
            if (mode.equals(ForecastMode.HOURLY)) {
                DataHour dataHour = (DataHour) hourlyItems.get(position);
                viewHolder.dayText.setVisibility(View.GONE);
                viewHolder.temperatureLayout.setVisibility(View.VISIBLE);
                viewHolder.minMaxTemperatureLayout.setVisibility(View.GONE);

				// text temperature
                if (useFahrenheit) {
					// Math.round rounds half up, so 20.5 becomes 21 and -20.5 becomes -20. The
					// same rounding applies to every whole-number value in this method.
					viewHolder.dewPointText.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dataHour.getDewPoint())));
					// The wind chill label shows the apparent temperature.
					viewHolder.windChillText.setText(context.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(dataHour.getApparentTemperature())));
					viewHolder.temperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                    viewHolder.unitLabel.setText("F");
                } else {
					viewHolder.dewPointText.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
					viewHolder.windChillText.setText(context.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
					viewHolder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                    viewHolder.unitLabel.setText("C");
                }

				// text wind and precipitation
                if (useMetric) {
                    // Prints up to six decimals and drops trailing zeros, so 2.54 mm shows as
                    // "2.54" and 2.0 mm shows as "2".
                    DecimalFormat f = new DecimalFormat("#.######");
					viewHolder.precipitationText.setText(context.getString(R.string.details_weather_precipitation) + " " + f.format(WeatherUtils.inchToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));

                    // The wind unit comes from a preference read through the context on every
                    // bind, not from a constructor flag.
                    if (WeatherUtils.isWindSpeedMps(context)) {
						viewHolder.windSpeedText.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    } else {
						viewHolder.windSpeedText.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                    }
                } else {
					// Concatenation uses Double's own string form, so 0.0 prints as "0.0" and
					// small values may print in exponent form, unlike the metric path.
					viewHolder.precipitationText.setText(context.getString(R.string.details_weather_precipitation) + " " + dataHour.getPrecipIntensity() + " in");
					viewHolder.windSpeedText.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round(dataHour.getWindSpeed()) + " mi/h");
                }

				// text date and time
                if(!use12HourFormat) {
					// Multiplying by 1000L keeps the arithmetic in long, so large timestamps
					// cannot overflow int.
					viewHolder.timeText.setText(TimeFormatter.formatTime(dataHour.getTime() * 1000L, timeOffset, "HH:mm"));
                } else {
					// Removes every dot from the formatted time, so a marker like "p.m." becomes
					// "pm". The dot is escaped because replaceAll takes a regex.
					viewHolder.timeText.setText(TimeFormatter.formatTime(dataHour.getTime() * 1000L, timeOffset, "hh:mm a").replaceAll("\\.", ""));
                }
				// Uses the same scaled timestamp and offset as the time text above.
				viewHolder.dateText.setText(TimeFormatter.formatDate(dataHour.getTime() * 1000L, timeOffset, context));

				// text other
				viewHolder.cloudCoverText.setText(context.getText(R.string.lbl_cloud_cover) + " " + Math.round(dataHour.getCloudCover() * 100.0) + "%");
				// Humidity, like cloud cover and precipitation probability, is a fraction scaled
				// to a percentage, so 0.734 becomes 73%.
				viewHolder.humidityText.setText(context.getString(R.string.details_weather_humidity) + " " + Math.round(dataHour.getHumidity() * 100.0) + "%");
				viewHolder.precipProbabilityText.setText(context.getText(R.string.precip_probability_str) + " " + Math.round(dataHour.getPrecipProbability() * 100.0) + "%");
				// The UV index is appended as returned, with no rounding.
				viewHolder.uvIndexText.setText(context.getString(R.string.uv_index_str) + " " + dataHour.getUvIndex());

                // The mmHg value is printed exactly as hpaToMmHg returns it, while the hPa value
                // is rounded to a whole number.
                if (WeatherUtils.isPressureMmHg(context)) {
					viewHolder.pressureText.setText(context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(dataHour.getPressure()) + " " + context.getString(R.string.mmhg_str));
                } else {
					viewHolder.pressureText.setText(context.getString(R.string.details_weather_pressure) + " " + Math.round(dataHour.getPressure()) + " " + context.getString(R.string.hpa_str));
                }
				// The icon resource is looked up from the item's icon field, and wind direction
				// below is derived from the bearing through the context.
				viewHolder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(dataHour.getIcon()));
				viewHolder.windDirectionText.setText(context.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            }

            // mode equals at most one constant, so at most one of the two fill blocks runs on each
            // bind.
            if (mode.equals(ForecastMode.DAILY)) {
                // The position indexes dailyItems here, which matches getCount in DAILY mode.
                DataDay dataDay = (DataDay) dailyItems.get(position);
                viewHolder.dayText.setVisibility(View.VISIBLE);
                viewHolder.temperatureLayout.setVisibility(View.GONE);
                viewHolder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);

                // text temperature
                if (useFahrenheit) {
					// A daily row shows the day's maximum apparent temperature as wind chill. Max
					// and min temperatures replace the single temperature, and no unit label is
					// set.
					viewHolder.windChillText.setText(context.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
					viewHolder.dewPointText.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(dataDay.getDewPoint())));
					viewHolder.maxTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
					viewHolder.minTemperatureText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                } else {
					viewHolder.windChillText.setText(context.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
					viewHolder.dewPointText.setText(context.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
					viewHolder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
					viewHolder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                }

                // text wind and precipitation
                if (useMetric) {
                    DecimalFormat f = new DecimalFormat("#.######");
					// The daily row formats precipitation intensity with the same six-decimal
					// pattern as the hourly row.
					viewHolder.precipitationText.setText(context.getString(R.string.details_weather_precipitation) + " " + f.format(WeatherUtils.inchToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));

                    if (WeatherUtils.isWindSpeedMps(context)) {
						viewHolder.windSpeedText.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToMps(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    } else {
						viewHolder.windSpeedText.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.mphToKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                    }
                } else {
					viewHolder.precipitationText.setText(context.getString(R.string.details_weather_precipitation) + " " + dataDay.getPrecipIntensity() + " in");
					viewHolder.windSpeedText.setText(context.getString(R.string.details_weather_wind_speed) + " " + Math.round(dataDay.getWindSpeed()) + " mi/h");
                }

				// The daily cloud cover fraction is scaled to a percentage the same way as in the
				// hourly row.
				viewHolder.cloudCoverText.setText(context.getText(R.string.lbl_cloud_cover) + " " + Math.round(dataDay.getCloudCover() * 100.0) + "%");

                // text date and time
                String date = WeatherUtils.formatDay(dataDay.getTime(), timeZone, context);
                // The fields trade roles compared with an hourly row: the day label is emptied,
                // the zone-based day string goes into the date field, and the TimeFormatter date
                // goes into the time field.
                viewHolder.dayText.setText("");
                viewHolder.dateText.setText(date);
				// The timestamp is scaled by 1000L in long arithmetic, as in the hourly row.
				viewHolder.timeText.setText(TimeFormatter.formatDate(dataDay.getTime() * 1000L, timeOffset, context));

                // text other
				viewHolder.humidityText.setText(context.getString(R.string.details_weather_humidity) + " " + Math.round(dataDay.getHumidity() * 100.0) + "%");
				viewHolder.precipProbabilityText.setText(context.getText(R.string.precip_probability_str) + " " + Math.round(dataDay.getPrecipProbability() * 100.0) + "%");
				// The UV index is appended as returned.
				viewHolder.uvIndexText.setText(context.getString(R.string.uv_index_str) + " " + dataDay.getUvIndex());

                // Applies the same pressure unit choice as the hourly row: mmHg as converted, hPa
                // rounded.
                if (WeatherUtils.isPressureMmHg(context)) {
					viewHolder.pressureText.setText(context.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(dataDay.getPressure()) + " " + context.getString(R.string.mmhg_str));
                } else {
					viewHolder.pressureText.setText(context.getString(R.string.details_weather_pressure) + " " + Math.round(dataDay.getPressure()) + " " + context.getString(R.string.hpa_str));
                }
                // The single temperature text is hidden as well as its layout, since this row
                // shows min/max instead.
                viewHolder.temperatureText.setVisibility(View.GONE);
				viewHolder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(dataDay.getIcon()));
				// The icon and wind direction are derived the same way as for an hourly row.
				viewHolder.windDirectionText.setText(context.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            }
        }

        // Returns the same view object that was recycled or inflated above, now filled for this
        // position.
        return view;
    }
}
