/*
 * Drives a two-page lock screen shown from a Service. Page 0 shows a clock, the current
 * conditions, an hourly strip, an unlock slider and a settings menu; page 1 shows the detailed
 * current conditions, hourly and daily lists and an ad banner. The constructor registers the
 * adapter with three ForecastMode registries and with a minute-tick receiver; each tick calls
 * updateTime, which writes into the two clock views captured when page 0 binds. The settings
 * dialog starts or stops the lock service and schedules or cancels three daily reminder alarms,
 * saving each choice to preferences. destroyItem leaves the registries, but only
 * unregisterTimeReceiver removes the tick receiver, so the owner must call it.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.weather.Currently;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.ServiceLockScreen;
import com.dalvanix.weather.forecast.realtime.util.AdManager;
import com.dalvanix.weather.forecast.realtime.util.NotificationChecker;
import com.dalvanix.weather.forecast.realtime.util.TimeFormatter;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ClickHandler;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.weather.HourTouchListener;
import com.dalvanix.weather.forecast.realtime.weather.LockScreenHelper;
import com.dalvanix.weather.forecast.realtime.weather.UnlockBar;
import com.dalvanix.weather.forecast.realtime.weather.listener.screen.ScreenListener;
import com.dalvanix.weather.forecast.realtime.weather.listener.time.TimeListener;
import com.dalvanix.weather.forecast.realtime.weather.listener.unlock.UnlockListener;
import com.tempoegyptl.zakpro.R;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Acts as the pager adapter and as the listener for screen, time, unlock and hourly-list touch
 * events, so one instance both builds the pages and reacts to those events.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements ScreenListener, TimeListener, UnlockListener, HourTouchListener {

    /**
     * The Service passed to the constructor; it is used for inflating, preferences, receivers,
     * alarms, dialogs and starting services.
     */
    private Context context;
    private ClickHandler clickHandler;
    private ActionCallback callback;
    /**
     * Receives the unlock slider's completion and its touch-down, so the slide can finish without
     * the pager taking the gesture; onUnlock checks it for null, but the touch listener does not.
     */
    private LockScreenHelper unlockHandler;
    /**
     * hourText and ampmText are set only by bindHomeViews, so updateTime does nothing until page 0
     * has been bound.
     */
    private TextView hourText;
    private TextView ampmText;
    /**
     * Decides whether the notification toggle in the settings dialog can be clicked, and whether
     * toggling it acts or only shows a toast.
     */
    private NotificationChecker notificationChecker;
    /**
     * The pager hosting these pages; onHourTouch asks it to stop intercepting touches.
     */
    private ViewPager viewPager;
    /**
     * May be null; both bind methods then skip all weather fields, and page 1 stays as inflated.
     */
    private WeatherEntity weather;
    private String cityName;
    /**
     * UTC offset in milliseconds, passed to HourlyAdapter and to the sunrise and sunset formatting
     * on page 1.
     */
    private int timeOffsetMillis = 0;
    /**
     * ACTION_TIME_TICK is delivered once a minute and can only be received by a receiver
     * registered in code, which is why it is registered in the constructor rather than declared.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * Registers listeners and the tick receiver at once, so the adapter receives callbacks before
     * any page exists; the three registries are left in destroyItem and the receiver in
     * unregisterTimeReceiver.
     */
    public LockScreenPagerAdapter(Service service, WeatherEntity weatherEntity, String cityName, ClickHandler clickHandler, ActionCallback callback, LockScreenHelper unlockHandler, NotificationChecker notificationChecker, ViewPager viewPager) {
        this.context = service;
        this.weather = weatherEntity;
        this.clickHandler = clickHandler;
        this.callback = callback;
        this.unlockHandler = unlockHandler;
        this.cityName = cityName;
        ForecastMode.screenRegistry.register(this);
        ForecastMode.timeRegistry.register(this);
        ForecastMode.unlockRegistry.register(this);
        this.notificationChecker = notificationChecker;
        this.viewPager = viewPager;
        // Once registered, the receiver keeps this adapter reachable from the Service until
        // unregisterTimeReceiver runs.
        context.registerReceiver(timeTickReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
        try {
            if (weatherEntity != null) {
                // The offset is read as a number of hours, possibly fractional: "5.5" gives 5.5 ×
                // 60 × 60 × 1000 = 19800000 ms. A string that cannot be parsed leaves the value at
                // 0.
                String timeOffsetVal = weatherEntity.getOffset();
                timeOffsetMillis = (int) (Float.parseFloat(timeOffsetVal) * 60 * 60 * 1000);
            }
        } catch (NumberFormatException e) {
        }

        // Builds the device's current offset: the raw zone offset plus the DST savings when today
        // is in daylight time. For example, a zone one hour ahead of UTC during its summer gives
        // 3600000 + 3600000 = 7200000.
        int deviceOffsetMillis = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            deviceOffsetMillis += TimeZone.getDefault().getDSTSavings();
        }
        // Any difference is replaced by the device offset, so after this block timeOffsetMillis
        // always equals the device's current offset, whatever the weather data said.
        if (timeOffsetMillis != deviceOffsetMillis) {
            timeOffsetMillis = deviceOffsetMillis;
        }
    }

    @Override
    public int getCount() {
        // Fixed at two pages, so instantiateItem only ever sees positions 0 and 1.
        return 2;
    }

    @Override
    public void onHourTouch(View v, int position) {
        // Runs when the hourly list reports a touch; it stops the pager from taking the horizontal
        // drag, so the list scrolls instead of the pager changing page.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A fresh ViewHolder per page holds only that page's views; page 0's holder also keeps the
        // settings dialog for as long as the page lives.
        final ViewHolder holder = new ViewHolder();
        // The placeholder View is returned only for a position other than 0 or 1, which getCount
        // never produces.
        View parent = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // Position 0 inflates fragment_lock_screen_banner and binds it with bindHomeViews;
                // position 1 inflates fragment_lock_screen_home and binds it with
                // bindDetailsViews.
                parent = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert parent != null;
                // Inflating with a null root and then adding the view by hand places it at index 0
                // or 1 in the pager.
                container.addView(parent, 0);
                bindHomeViews(parent, holder);
                break;
            case 1:
                parent = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert parent != null;
                container.addView(parent, 1);
                bindDetailsViews(parent, holder);
                break;
        }
        // The inflated view itself is the page key, which is why isViewFromObject compares by
        // identity.
        return parent;
    }

    private void bindDetailsViews(View parent, final ViewHolder holder) {
        // Everything below, including the ad banner, is bound only when weather data exists.
        if (weather != null) {
            // Unit preferences are stored as strings; Boolean.parseBoolean returns true only for
            // "true" (any case), so a missing key (null) or any other value means Celsius, miles
            // and 24-hour time.
            String tempUnit = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
            boolean isFahrenheitTemperature = Boolean.parseBoolean(tempUnit);
            String distanceVal = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context);
            boolean isKilometersDistance = Boolean.parseBoolean(distanceVal);

            String time12hVal = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
            boolean isTime12h = Boolean.parseBoolean(time12hVal);
            holder.adBannerContainer = (LinearLayout) parent.findViewById(R.id.ll_ads_banner_lock_screen);
            holder.nativeAdTop = (LinearLayout) parent.findViewById(R.id.ll_native_adview_lock_top);
            holder.nativeAdBottom = (LinearLayout) parent.findViewById(R.id.ll_native_adview_lock_botton);

            // The banner view is shared through ForecastMode; the click listener is attached only
            // when that view exists.
            AdManager.showBanner(holder.adBannerContainer, ForecastMode.bannerAd);
            if (ForecastMode.bannerAd != null) {
                ForecastMode.bannerAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickHandler.handleClick(view, true);
                    }
                });
            }

            holder.detailTemperature = (TextView) parent.findViewById(R.id.tv_temperature_lock_details);
            holder.detailTempUnit = (TextView) parent.findViewById(R.id.tv_type_temperature_details);
            holder.detailTempMax = (TextView) parent.findViewById(R.id.tv_temperature_max_lock_details);
            holder.detailTempMin = (TextView) parent.findViewById(R.id.tv_temperature_min_lock_details);
            holder.detailWind = (TextView) parent.findViewById(R.id.tv_wind_details);
            holder.detailWindSpeed = (TextView) parent.findViewById(R.id.tv_wind_speed_details);
            holder.detailSummary = (TextView) parent.findViewById(R.id.tv_summary_details);
            holder.detailPrecipIcon = (ImageView) parent.findViewById(R.id.iv_precip_type_lock_details);
            holder.detailDayList = (RecyclerView) parent.findViewById(R.id.rv_day_lock_details);
            holder.detailHourList = (RecyclerView) parent.findViewById(R.id.rv_hour_lock_details);

            holder.lockCityName = (TextView) parent.findViewById(R.id.tv_name_lock);
            holder.detailHumidity = (TextView) parent.findViewById(R.id.tvHumidityLock);
            holder.detailPrecipitation = (TextView) parent.findViewById(R.id.tvPrecipitationLock);
            holder.detailApparentTemp = (TextView) parent.findViewById(R.id.tvWindChillLock);
            holder.detailSunrise = (TextView) parent.findViewById(R.id.tvSunriseLock);
            holder.detailDewPoint = (TextView) parent.findViewById(R.id.tvDewPointLock);
            holder.detailCloudCover = (TextView) parent.findViewById(R.id.tvCloudCoverLock);
            holder.detailPressure = (TextView) parent.findViewById(R.id.tvPressureLock);
            holder.detailSunset = (TextView) parent.findViewById(R.id.tvSunsetLock);

            holder.detailWeatherIcon = (ImageView) parent.findViewById(R.id.iv_weather_details_lock);
            holder.detailShareButton = (ImageView) parent.findViewById(R.id.iv_share_details_lock);
            holder.detailRateButton = (ImageView) parent.findViewById(R.id.iv_rate_details_lock);

            // Reading the daily and hourly data assumes the entity has both sections and at least
            // one day; index 0 is taken as today.
            final Currently currently = weather.getCurrently();
            final ArrayList<DataDay> dataDays = weather.getDaily().getData();
            final ArrayList<DataHour> dataHours = weather.getHourly().getData();
            DataDay today = weather.getDaily().getData().get(0);
            final String timezone = weather.getTimezone();

            holder.lockCityName.setText(cityName);
            holder.lockCityName.setSelected(true);
            holder.detailShareButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickHandler.handleClick(view, true);
                        }
                    });

            holder.detailRateButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickHandler.handleClick(view, true);
                        }
                    });


            // Cloud cover and humidity are fractions: 0.374 gives Math.round(37.4) = 37, shown as
            // "37 %".
            int cloudPercent = (int) Math.round(currently.getCloudCover() * 100);
            holder.detailCloudCover.setText("" + cloudPercent + " %");
            int detailIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            holder.detailPrecipIcon.setImageResource(detailIcon);
            holder.detailWeatherIcon.setImageResource(detailIcon);
            holder.detailHumidity.setText(Math.round(currently.getHumidity() * 100) + " %");
            // Pressure is shown in mmHg when that preference is set, otherwise as rounded hPa.
            if (WeatherUtils.isPressureMmHg(context)) {
                holder.detailPressure.setText(WeatherUtils.hpaToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else {
                holder.detailPressure.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
            }
            holder.detailDewPoint.setText(Math.round(currently.getDewPoint()) + "");
            holder.detailSummary.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));
            holder.detailWind
                    .setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            if (!isTime12h) {
                // Sunrise and sunset are in seconds; the 1000L makes the product a long in
                // milliseconds before it is shifted by timeOffsetMillis and formatted as "HH:mm"
                // or, for 12-hour time, "hh:mm a".
                holder.detailSunrise.setText(TimeFormatter.formatTime(
                        weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        timeOffsetMillis, "HH:mm"));
                holder.detailSunset.setText(TimeFormatter.formatTime(
                        weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        timeOffsetMillis, "HH:mm"));
            } else {
                holder.detailSunrise.setText(TimeFormatter.formatTime(
                        weather.getDaily().getData().get(0).getSunriseTime() * 1000L,
                        timeOffsetMillis, "hh:mm a"));
                holder.detailSunset.setText(TimeFormatter.formatTime(
                        weather.getDaily().getData().get(0).getSunsetTime() * 1000L,
                        timeOffsetMillis, "hh:mm a"));
            }

            // The conversions show the stored values are taken as inches and mph. The metric
            // branch shows precipitation in mm and wind in m/s or km/h; otherwise the raw inches
            // and rounded mph are shown.
            if (isKilometersDistance) {
                // "#.######" keeps up to six decimals and drops trailing zeros, so 2.540000 prints
                // as "2.54".
                DecimalFormat currentPrecipFormat = new DecimalFormat("#.######");
                holder.detailPrecipitation.setText(currentPrecipFormat.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
                if (WeatherUtils.isWindSpeedMps(context)) {
                    holder.detailWindSpeed.setText( Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " "+ context.getString(R.string.distance_mpers));
                } else {
                    int windSpeed = (int) Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()));
                    holder.detailWindSpeed.setText(windSpeed + " "+ context.getString(R.string.distance_km));
                }
            } else {
                holder.detailPrecipitation.setText(currently.getPrecipIntensity() + " in");
                holder.detailWindSpeed.setText(Math.round(currently.getWindSpeed()) + " mi/h");
            }
            // Temperatures arrive in Fahrenheit. The Fahrenheit branch only rounds them; the other
            // branch converts each one to Celsius first.
            if (isFahrenheitTemperature) {
                holder.detailApparentTemp.setText(Math.round(currently.getApparentTemperature()) + "");
                holder.detailTempUnit.setText("f");
                holder.detailTemperature.setText("" + Math.round(currently.getTemperature()));
                holder.detailTempMin.setText(Math.round(today.getTemperatureMin()) + "");
                holder.detailTempMax.setText(Math.round(today.getTemperatureMax()) + "");
            } else {
                holder.detailApparentTemp
                        .setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                holder.detailTempUnit.setText("c");
                // single-digit positive temperatures get a leading zero
                boolean isSingleDigit = ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math
                        .round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0));
                // Rounded Celsius values from 1 to 9 get a leading zero (5 becomes "05"); 0,
                // negatives such as -3, and values of 10 and above print unchanged.
                if (isSingleDigit) {
                    holder.detailTemperature.setText("0"
                            + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    holder.detailTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                holder.detailTempMin.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
                holder.detailTempMax.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            }

            // Passing this as the touch listener routes touches on the hourly list to
            // onHourTouch.
            HourlyAdapter hourlyAdapter = new HourlyAdapter(context, dataHours,
                    timeOffsetMillis,
                    isFahrenheitTemperature, isTime12h, null, this);
            // The hourly list scrolls horizontally inside the pager; onHourTouch is what lets that
            // horizontal scroll win over a page swipe.
            LinearLayoutManager layoutManager =
                    new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            holder.detailHourList.setLayoutManager(layoutManager);
            holder.detailHourList.setItemAnimator(new DefaultItemAnimator());
            holder.detailHourList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();

            // The daily list is given the raw timezone string, not timeOffsetMillis, to place its
            // days.
            DailyAdapter dailyAdapter = new DailyAdapter(context, dataDays, timezone, isFahrenheitTemperature, null, null);
            LinearLayoutManager layoutManager2 =
                    new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            holder.detailDayList.setLayoutManager(layoutManager2);
            holder.detailDayList.setItemAnimator(new DefaultItemAnimator());
            // With nested scrolling off, the vertical day list scrolls with its parent rather than
            // on its own.
            holder.detailDayList.setNestedScrollingEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 6.0 (API 23) and later the day list gets a minimum height of 600
                // pixels.
                holder.detailDayList.setMinimumHeight(600);
            }
            holder.detailDayList.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds page 0. The unlock bar, buttons and clock views are wired even when weather is null;
     * only the weather fields depend on it.
     */
    private void bindHomeViews(View parent, final ViewHolder holder) {
        // Any exception stops binding at that point and is logged. Views already set keep their
        // values.
        try {
            String fah = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
            boolean isFahrenheitTemperature = Boolean.parseBoolean(fah);
            String distanceVal = PreferenceHelper.getStringKey("KEY_KM_DISTANCE", context);
            boolean isKilometersDistance = Boolean.parseBoolean(distanceVal);

            String time12hVal = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
            boolean isTime12h = Boolean.parseBoolean(time12hVal);

            holder.nativeAdLeft = (LinearLayout) parent.findViewById(R.id.ll_native_lock_left);
            holder.homeSummary = (TextView) parent.findViewById(R.id.tv_summary_lock);
            holder.homeTempUnit = (TextView) parent.findViewById(R.id.tv_type_temperate_lock);
            holder.homeHour = (TextView) parent.findViewById(R.id.tv_time_hour_lock);
            holder.homeAmPm = (TextView) parent.findViewById(R.id.tv_type_time_lock_home);
            holder.homeDate = (TextView) parent.findViewById(R.id.tv_time_day_lock);
            holder.homeTemperature = (TextView) parent.findViewById(R.id.tv_temperature_lock);
            holder.homeTempMax = (TextView) parent.findViewById(R.id.tv_temperature_max_lock);
            holder.homeTempMin = (TextView) parent.findViewById(R.id.tv_temperature_min_lock);
            holder.homeWindSpeed = (TextView) parent.findViewById(R.id.tv_wind_speed);
            holder.homeWeatherIcon = (ImageView) parent.findViewById(R.id.iv_thumbnail_weather);
            holder.homeHourList = (RecyclerView) parent.findViewById(R.id.rv_hour_weather);
            holder.homeSettingButton = (ImageView) parent.findViewById(R.id.iv_setting_lock);
            holder.homeCameraButton = (ImageView) parent.findViewById(R.id.iv_camera_lock);
            holder.homeAddress = (TextView) parent.findViewById(R.id.tv_address_lock);

            // Storing the hour and AM/PM views in the adapter fields is what lets the minute tick
            // reach this page; a later bind of page 0 replaces them.
            holder.unlockBar = (UnlockBar) parent.findViewById(R.id.iv_unlock);
            hourText = holder.homeHour;
            ampmText = holder.homeAmPm;
            // Resets the slider each time page 0 is built, so a recreated page does not start in
            // an unlocked state.
            holder.unlockBar.reset();
            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockHandler != null) {
                        unlockHandler.onUnlocked();
                    }
                }
            });
            // Returning false leaves the touch for UnlockBar's own handling, so the slide still
            // works after disallowSwipeIntercept runs.
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    unlockHandler.disallowSwipeIntercept();
                    return false;
                }
            });
            // The settings button first reports the click, then opens the settings dialog tied to
            // this page's holder.
            holder.homeSettingButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickHandler.handleClick(v, true);
                            showLockMenu(holder, v);
                        }
                    });
            holder.homeCameraButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickHandler.handleClick(view, true);
                        }
                    });
            // The clock is refreshed right away by updateTime, so it does not wait up to a minute
            // for the first tick.
            if (weather != null) {
                final Currently currently = weather.getCurrently();
                // Index 0 of the daily data is taken as today for the min and max values below.
                DataDay today = weather.getDaily().getData().get(0);
                holder.unlockBar.setContentDescription("Gif");
                holder.homeAddress.setText(cityName);
                holder.homeDate.setText(TimeFormatter.formatDate(context));
                holder.homeSummary.setText(WeatherUtils.getSummaryText(currently.getSummary(), context));
                holder.homeWeatherIcon.setImageResource((WeatherUtils.getWeatherIcon(currently.getIcon())));
                updateTime();

                // Wind speed follows the same unit rules as page 1: m/s or km/h when metric,
                // otherwise rounded mph.
                if (isKilometersDistance) {
                    if (WeatherUtils.isWindSpeedMps(context)) {
                        holder.homeWindSpeed.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                    } else {
                        holder.homeWindSpeed.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                    }
                } else {
                    holder.homeWindSpeed.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                }

                if (isFahrenheitTemperature) {
                    holder.homeTemperature.setText(Math.round(currently.getTemperature()) + "");
                    holder.homeTempMin.setText(context.getString(R.string.max_temperature)+ Math.round(today.getTemperatureMax()));
                    holder.homeTempMax.setText(context.getString(R.string.min_temperature)+ Math.round(today.getTemperatureMin()));
                    holder.homeTempUnit.setText("f");
                } else {
                    holder.homeTempUnit.setText("c");
                    // single-digit positive temperatures get a leading zero
                    boolean isSingleDigit = ((Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10) & (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0));
                    // Uses the same leading-zero rule as page 1: a rounded Celsius value from 1 to
                    // 9 becomes two digits.
                    if (isSingleDigit) {
                        holder.homeTemperature.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        holder.homeTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    holder.homeTempMin.setText(context.getString(R.string.max_temperature)+  Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                    holder.homeTempMax.setText(context.getString(R.string.min_temperature)+ Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                }
                // Page 0 gets its own HourlyAdapter over the same hourly data, also routing
                // touches to onHourTouch.
                ArrayList<DataHour> dataHours = weather.getHourly().getData();
                HourlyAdapter hourlyAdapter = new HourlyAdapter(context, dataHours, timeOffsetMillis,
                        isFahrenheitTemperature, isTime12h, null, this);
                LinearLayoutManager layoutManager =
                        new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.homeHourList.setLayoutManager(layoutManager);
                holder.homeHourList.setItemAnimator(new DefaultItemAnimator());
                holder.homeHourList.setAdapter(hourlyAdapter);
                hourlyAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    private void showLockMenu(final ViewHolder holder, View view) {
        // The dialog is built once per page holder and reused on later clicks; only its toggle
        // states and listeners are refreshed.
        if (holder.lockMenuDialog == null) {
            holder.lockMenuDialog = new Dialog(context);
            holder.lockMenuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View menu = inflater.inflate(R.layout.dialog_rename, null);
            // requestFeature must run before setContentView, because Android rejects it once
            // content has been added.
            holder.lockMenuDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A system alert window type lets a dialog opened from a Service context appear above
            // other windows; showing it depends on the app having that permission.
            holder.lockMenuDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.lockMenuDialog.setContentView(menu);
            holder.lockMenuDialog.setCancelable(true);
            WeatherUtils.setDialogSize(context, menu, 90, -1);
        }


        // Toggles are looked up in the dialog's content, which is inflated from dialog_rename.
        final ToggleButton tgScreen = (ToggleButton) holder.lockMenuDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tgNotification = (ToggleButton) holder.lockMenuDialog.findViewById(R.id.tg_notifi_screen_menu);
        TextView tvDone = (TextView) holder.lockMenuDialog.findViewById(R.id.tvDoneLock);

        // Reads each toggle from preferences on every show. The notification key is a string
        // ("true" or "false") while the lock screen key is a boolean, and the writers below keep
        // those forms.
        boolean isNotifi = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context));
        tgNotification.setChecked(isNotifi);
        boolean isScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
        tgScreen.setChecked(isScreen);
        // When notifications are off for the app, the notification toggle cannot be clicked.
        if (notificationChecker.isNotificationEnabled()) {
            tgNotification.setClickable(true);
        }else{
            tgNotification.setClickable(false);
        }
        // setOnCheckedChangeListener replaces the listener from the previous show, so each toggle
        // has one handler.
        tgScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    startLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });
        // Notification permission is checked again when the toggle changes; if it is off, no alarm
        // changes and nothing is saved, only a toast is shown.
        tgNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleReminders();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelReminders();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false",context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Done reports the click with false instead of true, closes the dialog, and then sends the
        // unlock broadcast.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickHandler.handleClick(view, false);
                holder.lockMenuDialog.dismiss();
                // The broadcast uses a custom action string; any receiver must match it exactly to
                // be notified.
                sendUnlockBroadcast();
            }
        });
        holder.lockMenuDialog.show();
    }

    private void startLockService() {
        // Both start and stop target ServiceLockScreen by class, so the toggle controls that one
        // service.
        Intent startIntent = new Intent(context, ServiceLockScreen.class);
        context.startService(startIntent);
    }

    private void stopLockService() {
        Intent stopIntent = new Intent(context, ServiceLockScreen.class);
        context.stopService(stopIntent);
    }

    private void sendUnlockBroadcast() {
        // The broadcast carries no extras; the action alone is the signal.
        final Intent intent = new Intent("com.tempoegyptl.zakpro.unlock");
        context.sendBroadcast(intent);
    }

    /**
     * The container must be a ViewPager for this cast. Leaving the three registries here means
     * that after either page is destroyed the adapter gets no further registry callbacks, since it
     * registers only in the constructor.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        ForecastMode.screenRegistry.unregister(this);
        ForecastMode.timeRegistry.unregister(this);
        ForecastMode.unlockRegistry.unregister(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches the keys returned by instantiateItem, which are the page views themselves.
        return view == object;
    }

    /**
     * The adapter registers for screen events but does nothing on them.
     */
    @Override
    public void onScreenOn() {
    }

    @Override
    public void onScreenOff() {
    }

    /**
     * Unlock events from the registry are ignored here; the slider's own listener calls
     * unlockHandler instead.
     */
    @Override
    public void onUnlocked() {
    }

    /**
     * The request codes 111, 112 and 113 keep the three alarms separate; cancelReminders relies on
     * the same codes.
     */
    private void scheduleReminders() {
        //create alarm manager for reminding 6am
        scheduleAlarm(111, 6, 0, 0);
        scheduleAlarm(112, 12, 0, 0);
        scheduleAlarm(113, 18, 0, 0);
    }

    /**
     * Schedules a daily repeating alarm that starts AlarmService. The calendar keeps today's date
     * and the current milliseconds, so scheduleAlarm(112, 12, 0, 0) at 09:15 targets 12:00:00
     * today; a time already past moves to tomorrow, so at 14:00 it targets 12:00:00 tomorrow.
     * Each reminderId gives a separate PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier
     * one with the same id.
     */
    private void scheduleAlarm(int reminderId, int hour, int minute, int second) {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, reminderId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
        // RTC_WAKEUP wakes the device at the wall-clock time, and INTERVAL_DAY repeats it daily;
        // from API 19 on, repeating alarms may be delivered inexactly.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * AlarmManager.cancel removes alarms whose intent matches: the same AlarmService component and
     * request code. The intent and codes here must stay in step with scheduleAlarm and
     * scheduleReminders.
     */
    private void cancelReminders() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        pendingIntent = PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    /**
     * Called by the tick receiver, the time registry and bindHomeViews. The preference is read
     * each time, so a format change shows at the next minute.
     */
    @Override
    public void updateTime() {
        if (hourText != null && ampmText != null) {
            try {
                String timeVl = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
                boolean isTime12h = Boolean.parseBoolean(timeVl);
                if (!isTime12h) {
                    // In 24-hour mode the AM/PM view is cleared so no stale marker stays visible
                    // after switching formats.
                    hourText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    ampmText.setText("");
                } else {
                    // In 12-hour mode the time and the marker are formatted separately, for
                    // example "03:07" and "PM", from three separate clock reads.
                    String hourMinute = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                    String ampm = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                    hourText.setText(hourMinute);
                    ampmText.setText(ampm);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Declares no methods; the constructor stores the instance without calling anything on it.
     */
    public interface ActionCallback {
    }

    /**
     * Plain view slots filled by the bind methods. Page 0 fills the home fields and page 1 the
     * detail fields, so in any one holder the other page's fields stay null.
     */
    private class ViewHolder {
        TextView homeHour;
        TextView homeAmPm;
        TextView homeDate;
        TextView homeTempUnit;
        TextView homeTemperature;
        TextView homeTempMax;
        TextView homeTempMin;
        TextView homeWindSpeed;
        ImageView homeWeatherIcon;
        RecyclerView homeHourList;
        TextView homeAddress;
        TextView homeSummary;
        LinearLayout nativeAdLeft;
        UnlockBar unlockBar;
        ImageView homeSettingButton;
        ImageView homeCameraButton;
        TextView detailTemperature;
        TextView detailTempUnit;
        TextView detailTempMax;
        TextView detailTempMin;

        TextView detailWindSpeed;
        TextView detailWind;
        TextView detailSummary;
        TextView detailHumidity;
        TextView detailPrecipitation;
        RecyclerView detailHourList;
        RecyclerView detailDayList;
        ImageView detailPrecipIcon;
        ImageView detailWeatherIcon;
        ImageView detailShareButton;
        ImageView detailRateButton;
        LinearLayout nativeAdTop;
        LinearLayout nativeAdBottom;
        LinearLayout adBannerContainer;
        private TextView lockCityName;
        private TextView detailApparentTemp;
        private TextView detailSunrise;
        private TextView detailDewPoint;
        private TextView detailCloudCover;
        private TextView detailPressure;
        private TextView detailSunset;
        /**
         * Created on the first click of the settings button and kept for the life of this holder.
         */
        private Dialog lockMenuDialog;
    }

    /**
     * Must be called by the owner when the lock screen goes away, because destroyItem does not
     * drop the tick receiver.
     */
    public void unregisterTimeReceiver()
    {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example on a second call; that is caught and logged.
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
