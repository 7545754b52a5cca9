/*
 * Checks the home screen pager against the forecasts the app downloads and stores. It covers
 * values and units per saved place, reuse of a stored forecast against fetching a new one, the
 * toast shown when offline, the looping map from pages to addresses, the ad page, and the list
 * adapters and unit conversions. `launchMain`, `page` and `text` are shared with ExitAndAdsTest
 * through static imports. A forecast is read back from `ApplicationModules` by the coordinates
 * that `StandInServer.findPlace` gives for a place. `server.requestCount` shows how many forecast
 * requests were sent.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.adapters.AddressPagerAdapter;
import com.dalvanix.weather.forecast.realtime.adapters.DailyAdapter;
import com.dalvanix.weather.forecast.realtime.adapters.HourlyAdapter;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.fragments.HomeWeatherFragment;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.google.gson.Gson;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class HomeScreenTest extends AppTestCase {

    /**
     * `setup` takes the activity through create, start and resume. The two-second idle then runs
     * the startup work it posted, including delayed tasks such as dialogs.
     */
    static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return main;
    }

    /**
     * The result is cast to HomeWeatherFragment, so the ad page must also be served by that
     * fragment type.
     */
    static HomeWeatherFragment page(MainActivity main, int position) {
        ViewPager pager = main.getViewPager();
        return (HomeWeatherFragment) ((AddressPagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
    }

    /**
     * Throws if `id` is missing from the view or is not a TextView.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Returns null until the app has stored a forecast for the place, which is why the tests wait
     * for a non-null value.
     */
    private WeatherEntity stored(String place) {
        StandInServer.Place p = StandInServer.findPlace(place);
        return ApplicationModules.getInstance().getWeatherData(app, p.lat(), p.lng());
    }

    /**
     * Rounds and pads positive single digits with a zero, as the screen shows them: 50°F → 10 →
     * "10", 41°F → 5 → "05". Zero and negative values stay unpadded, for example -3 → "-3".
     */
    private static String celsius(double fahrenheit) {
        long c = Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit));
        return (c > 0 && c < 10 ? "0" : "") + c;
    }

    /**
     * Two saved places give 5 pages: page 1 is Paris and page 2 is Cairo.
     */
    @Test
    public void eachSavedPlaceShowsItsForecastInTheChosenUnits() {
        rememberSettings(false, true, false);
        savePlaces("Paris", "Cairo");
        MainActivity main = launchMain();
        // Being online must not raise the offline AlertDialog on launch.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertFalse("no offline dialog while online", dialog instanceof AlertDialog);
        assertEquals(5, main.getViewPager().getAdapter().getCount());
        View paris = page(main, 1).getView();
        waitFor("Paris's forecast", () -> stored("Paris") != null && !text(paris, R.id.tvTemperature).isEmpty());
        WeatherEntity weather = stored("Paris");
        assertEquals(celsius(weather.getCurrently().getTemperature()), text(paris, R.id.tvTemperature));
        assertEquals("C", text(paris, R.id.tvTypeTemperature));
        // Wind is converted from mph to km/h and rounded; humidity, stored as a fraction, is shown
        // as a whole percent.
        assertEquals(String.valueOf(Math.round(WeatherUtils.mphToKmh(weather.getCurrently().getWindSpeed()))), text(paris, R.id.tvWindSpeed));
        assertEquals(Math.round(weather.getCurrently().getHumidity() * 100) + "%", text(paris, R.id.tvHumidity));
        assertEquals("Paris, France", text(main.getWindow().getDecorView(), R.id.tvTitle));

        main.getViewPager().setCurrentItem(2);
        View cairo = page(main, 2).getView();
        waitFor("Cairo's forecast", () -> stored("Cairo") != null && !text(cairo, R.id.tvTemperature).isEmpty());
        assertEquals(celsius(stored("Cairo").getCurrently().getTemperature()), text(cairo, R.id.tvTemperature));
        assertEquals("Cairo, Egypt", text(main.getWindow().getDecorView(), R.id.tvTitle));

        // The drawer's unit toggles store the settings and notify the open pages.
        rememberSettings(true, false, true);
        // Notifying the two unit observables makes the open pages redraw with the new settings
        // just stored.
        ForecastMode.temperatureUnitChange.notifyChanged();
        ForecastMode.distanceUnitChange.notifyChanged();
        weather = stored("Cairo");
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getTemperature())), text(cairo, R.id.tvTemperature));
        assertEquals("F", text(cairo, R.id.tvTypeTemperature));
        assertEquals(String.valueOf(Math.round(weather.getCurrently().getWindSpeed())), text(cairo, R.id.tvWindSpeed));
        assertEquals(app.getString(R.string.MPH), text(cairo, R.id.tvSpeed));
        // A RecyclerView creates no children until it is measured and laid out. The 2000×400
        // layout makes room for at least the first hour row.
        RecyclerView hours = cairo.findViewById(R.id.rvHour);
        hours.measure(0, 0);
        hours.layout(0, 0, 2000, 400);
        assertEquals(String.valueOf(Math.round(weather.getHourly().getData().get(0).getTemperature())),
                text(hours.getChildAt(0), R.id.tvTemperature));
    }

    /**
     * A forecast is reused until it ages past the page's limit, while a pull-to-refresh uses a
     * shorter limit.
     */
    @Test
    public void aFreshForecastIsDrawnFromTheStoreAndAnOldOneIsAskedForAgain() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        HomeWeatherFragment first = page(launchMain(), 1);
        waitFor("the forecast", () -> stored("Paris") != null && !text(first.getView(), R.id.tvTemperature).isEmpty());
        assertEquals(1, server.requestCount("forecast"));

        // The second launch draws the stored forecast without sending a new request.
        HomeWeatherFragment again = page(launchMain(), 1);
        assertNotEquals("", text(again.getView(), R.id.tvTemperature));
        settle();
        assertEquals(1, server.requestCount("forecast"));

        // Twenty minutes old: the page still draws it (its limit is 30), a pull asks again (15).
        WeatherEntity old = stored("Paris");
        // The stored forecast is backdated by 20 minutes and saved back under the same
        // coordinates.
        old.setUpdatedTime(System.currentTimeMillis() - 20 * 60 * 1000);
        StandInServer.Place paris = StandInServer.findPlace("Paris");
        ApplicationModules.getInstance().saveWeatherData(app, paris.lat(), paris.lng(), old);
        HomeWeatherFragment third = page(launchMain(), 1);
        settle();
        assertEquals(1, server.requestCount("forecast"));
        // The pull counts as fresh only once a second request has gone out and the stored time is
        // within the last minute.
        third.onRefresh();
        waitFor("the new forecast", () -> server.requestCount("forecast") == 2
                && stored("Paris").getUpdatedTime() > System.currentTimeMillis() - 60000);
    }

    /**
     * With no active network, a refresh shows the network toast and sends no forecast request.
     */
    @Test
    public void offlineAPageWithoutAStoredForecastShowsTheNetworkToast() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeWeatherFragment page = page(launchMain(), 1);
        page.onRefresh();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requestCount("forecast"));
    }

    /**
     * With three addresses there are 5 pages. Page 0 maps to the last address (2), pages 1 to 3
     * map to addresses 0 to 2, and page 4 wraps back to 0.
     */
    @Test
    public void pagesMapToTheAddressListInALoop() {
        ArrayList<Address> addresses = new ArrayList<>();
        for (String name : new String[]{"a", "b", "ad"})
            addresses.add(new Address(name, name.equals("ad")));
        // Only `getCount` and `getAddressIndex` are used here, so the first constructor argument
        // is left null.
        AddressPagerAdapter adapter = new AddressPagerAdapter(null, addresses);
        assertEquals(5, adapter.getCount());
        int[] expected = {2, 0, 1, 2, 0};
        for (int page = 0; page < expected.length; page++)
            assertEquals(expected[page], adapter.getAddressIndex(page));
    }

    /**
     * The ad page shows the ad layout in place of the weather layout and sets the title to the
     * advertisement label.
     */
    @Test
    public void theAdPageShowsTheAdLayoutAndAsksNothing() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        MainActivity main = launchMain();
        main.getViewPager().setCurrentItem(2);
        View ad = page(main, 2).getView();
        settle();
        assertEquals(View.VISIBLE, ad.findViewById(R.id.ll_adsview).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.ll_home_weather).getVisibility());
        assertEquals(app.getString(R.string.txt_advertisement), text(main.getWindow().getDecorView(), R.id.tvTitle));
    }

    /**
     * The adapters take Fahrenheit values and convert them when the Fahrenheit flag is off.
     */
    @Test
    public void hourAndDayListsShowCelsiusWhenFahrenheitIsOff() {
        Gson gson = new Gson();
        ArrayList<DataHour> hours = new ArrayList<>();
        hours.add(gson.fromJson("{\"time\":0,\"temperature\":50.0,\"icon\":\"rain\"}", DataHour.class));
        ArrayList<DataDay> days = new ArrayList<>();
        days.add(gson.fromJson("{\"time\":0,\"temperatureMin\":41.0,\"temperatureMax\":68.0}", DataDay.class));
        FrameLayout parent = new FrameLayout(app);

        // With the flags off, the hour at 50°F shows "10".
        HourlyAdapter hourly = new HourlyAdapter(app, hours, 0, false, false, null, null);
        RecyclerView.ViewHolder hour = hourly.onCreateViewHolder(parent, 0);
        hourly.onBindViewHolder(hour, 0);
        assertEquals("10", text(hour.itemView, R.id.tvTemperature));

        // With the Fahrenheit flag false, 41°F and 68°F show as "05" and "20".
        DailyAdapter daily = new DailyAdapter(app, days, "UTC", false, null, null);
        RecyclerView.ViewHolder day = daily.onCreateViewHolder(parent, 0);
        daily.onBindViewHolder(day, 0);
        assertEquals("05", text(day.itemView, R.id.tvMinTemperature));
        assertEquals("20", text(day.itemView, R.id.tvMaxTemperature));

        // With the flag true, the same holder is rebound and shows the raw 41.
        daily = new DailyAdapter(app, days, "UTC", true, null, null);
        daily.onBindViewHolder(day, 0);
        assertEquals("41", text(day.itemView, R.id.tvMinTemperature));
    }

    @Test
    public void conversionsFromTheForecastsUnits() {
        assertEquals(10.0, WeatherUtils.fahrenheitToCelsius(50), 1e-9);
        assertEquals(-40.0, WeatherUtils.fahrenheitToCelsius(-40), 1e-9);
        assertEquals(212.0, WeatherUtils.toFahrenheit(100), 1e-9);
        assertEquals(16.09, WeatherUtils.mphToKmh(10), 0.01);
        assertEquals(4.47, WeatherUtils.mphToMps(10), 0.01);
        assertEquals(25.4, WeatherUtils.inchToMm(1), 1e-9);
        assertEquals(760.0, WeatherUtils.hpaToMmHg(1013.25), 0.1);
        // Compass labels come from the degrees: 50 gives NE, and 350 gives N.
        assertEquals("NE", WeatherUtils.getWindDirection(50, app));
        assertEquals("N", WeatherUtils.getWindDirection(350, app));
    }
}
