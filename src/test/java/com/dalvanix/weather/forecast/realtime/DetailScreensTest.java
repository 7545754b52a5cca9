/*
 * Checks the detail screens that MainActivity places in R.id.fragment_container over the home
 * pager. Each test opens a saved place, waits until its forecast is both cached in
 * ApplicationModules and drawn, taps into a detail screen, and compares list rows with the cached
 * WeatherEntity converted through WeatherUtils. Drawer toggles must redraw an open list, and every
 * way back must restore the state assertBackOnThePager checks. Server request counts show when a
 * day's hours come from the network and when from the cache.
 */
package com.dalvanix.weather.forecast.realtime;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.fragments.DailyFragment;
import com.dalvanix.weather.forecast.realtime.fragments.HourlyFragment;
import com.dalvanix.weather.forecast.realtime.fragments.HourlyWeatherFragment;
import com.dalvanix.weather.forecast.realtime.fragments.NavigationDrawerFragment;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.DataHour;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServer;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.launchMain;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.page;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screens opened from a home page: more hours, more days and one day's hours.
 */
public class DetailScreensTest extends AppTestCase {

    /**
     * Both are set by openParis (main also by launchMain directly), which must run before the
     * helpers below.
     */
    private MainActivity main;
    private View home;

    /**
     * Reads the cache afresh on each call; it is null until Paris's forecast has been fetched.
     */
    private WeatherEntity stored() {
        StandInServer.Place p = StandInServer.findPlace("Paris");
        return ApplicationModules.getInstance().getWeatherData(app, p.lat(), p.lng());
    }

    private void openParis() {
        savePlaces("Paris");
        main = launchMain();
        home = page(main, 1).getView();
        // Waits for both the cache and the drawn temperature, so the rows below are compared with
        // the same data the screen used.
        waitFor("Paris's forecast", () -> stored() != null && !text(home, R.id.tvTemperature).isEmpty());
    }

    private Fragment shown() {
        // Idling commits pending fragment transactions first. The result is null when no detail
        // screen is shown, which assertBackOnThePager relies on.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View row(View screen, int listId, int position) {
        ListView list = screen.findViewById(listId);
        // A ListView creates no rows until measured and laid out. An exact 1000 by 20000 px size
        // is tall enough for the rows used here, and with the list at its top the child index
        // equals the adapter position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list.getChildAt(position);
    }

    private static void clickNavigation(Toolbar toolbar) {
        // Clicks every ImageButton in the toolbar, the navigation button among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
    }

    private void clickDrawerToggles(int... ids) {
        // The toggles are found through the activity, so the drawer's views are reached this way.
        for (int id : ids)
            main.findViewById(id).performClick();
    }

    private void assertBackOnThePager() {
        // Back on the pager means no detail fragment, the pager and home options visible, the
        // drawer unlocked and Paris's title restored.
        assertNull(shown());
        assertEquals(View.VISIBLE, main.getViewPager().getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_option_home).getVisibility());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
        assertEquals("Paris, France", text(main.getWindow().getDecorView(), R.id.tvTitle));
    }

    private static String celsius(double fahrenheit) {
        // Converts and then rounds, e.g. 50 °F gives 10.0 and so "10".
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit)));
    }

    @Test
    public void moreHoursListsEveryHourInTheSettingsRedrawsOnChangesAndBackReturns() {
        // Celsius, miles and 12-hour: a 12-hour setting read as metric would show mm and km/h.
        rememberSettings(false, false, true);
        openParis();
        home.findViewById(R.id.llMoreHour).performClick();
        Fragment hourly = shown();
        assertTrue(hourly instanceof HourlyFragment);
        // The drawer stays locked closed while a detail screen is open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(Gravity.START));
        View screen = hourly.getView();
        DataHour hour = stored().getHourly().getData().get(0);
        // One row for each cached hour, none filtered out.
        assertEquals(stored().getHourly().getData().size(), ((ListView) screen.findViewById(R.id.lvHour)).getAdapter().getCount());
        assertEquals("Paris, France", text(screen, R.id.tv_address_name));
        View first = row(screen, R.id.lvHour, 0);
        assertEquals(celsius(hour.getTemperature()), text(first, R.id.tvTemperature));
        assertEquals("C", text(first, R.id.tvTypeTemperature));
        // The value is checked after a space, so any label before it passes.
        assertTrue(text(first, R.id.tvWillChill).endsWith(" " + celsius(hour.getApparentTemperature())));
        assertTrue(text(first, R.id.tvWidSpeed).endsWith(" " + Math.round(hour.getWindSpeed()) + " mi/h"));
        assertTrue(text(first, R.id.tvPrecipitation).endsWith(" " + hour.getPrecipIntensity() + " in"));
        // Two-digit hour and minute with AM or PM, as the 12-hour setting requires.
        assertTrue(text(first, R.id.tvTimeHour).matches("\\d\\d:\\d\\d (AM|PM)"));
        // Humidity is cached as a fraction and shown as a rounded percent, e.g. 0.83 gives "83%".
        assertTrue(text(first, R.id.tvHumidity).endsWith(" " + Math.round(hour.getHumidity() * 100) + "%"));
        assertTrue(text(first, R.id.tvPressure).endsWith(" " + Math.round(hour.getPressure()) + " hPa"));

        // The drawer's toggles redraw the open list in Fahrenheit, kilometres and 24 hours.
        clickDrawerToggles(R.id.tgTemperature, R.id.tgDistance, R.id.tg_time_format_menu);
        // The row is fetched again after the redraw rather than reusing the old view.
        first = row(screen, R.id.lvHour, 0);
        assertEquals(String.valueOf(Math.round(hour.getTemperature())), text(first, R.id.tvTemperature));
        assertEquals("F", text(first, R.id.tvTypeTemperature));
        assertTrue(text(first, R.id.tvWidSpeed).endsWith(" " + Math.round(WeatherUtils.mphToKmh(hour.getWindSpeed())) + " km/h"));
        // Only the unit is checked here, not the converted amount.
        assertTrue(text(first, R.id.tvPrecipitation).endsWith(" mm"));
        assertTrue(text(first, R.id.tvTimeHour).matches("\\d\\d:\\d\\d"));

        main.onBackPressed();
        assertBackOnThePager();
    }

    @Test
    public void moreDaysListsEveryDayRedrawsOnChangesAndTheToolbarsGoBack() {
        // Fahrenheit, kilometres and 24 hours, as the assertions below show.
        rememberSettings(true, true, false);
        openParis();
        home.findViewById(R.id.llMoreDay).performClick();
        Fragment daily = shown();
        assertTrue(daily instanceof DailyFragment);
        View screen = daily.getView();
        // Day and row 1 are the second day, so the check is not limited to the first row.
        DataDay day = stored().getDaily().getData().get(1);
        assertEquals(stored().getDaily().getData().size(), ((ListView) screen.findViewById(R.id.lvDay)).getAdapter().getCount());
        View second = row(screen, R.id.lvDay, 1);
        assertEquals(String.valueOf(Math.round(day.getTemperatureMax())), text(second, R.id.tvMaxTemperature));
        assertEquals(String.valueOf(Math.round(day.getTemperatureMin())), text(second, R.id.tvMinTemperature));
        assertEquals(View.GONE, second.findViewById(R.id.llTemperature).getVisibility());
        // The date is formatted in the forecast's own time zone.
        assertEquals(WeatherUtils.formatDay(day.getTime(), stored().getTimezone(), app), text(second, R.id.tvDateHourly));
        assertTrue(text(second, R.id.tvWidSpeed).endsWith(" " + Math.round(WeatherUtils.mphToKmh(day.getWindSpeed())) + " km/h"));

        // Switches the open list to Celsius and miles.
        clickDrawerToggles(R.id.tgTemperature, R.id.tgDistance);
        second = row(screen, R.id.lvDay, 1);
        assertEquals(celsius(day.getTemperatureMax()), text(second, R.id.tvMaxTemperature));
        assertTrue(text(second, R.id.tvWidSpeed).endsWith(" " + Math.round(day.getWindSpeed()) + " mi/h"));

        // The detail toolbar's up arrow goes back (navigateBack) ...
        clickNavigation(screen.findViewById(R.id.toolbar_daily));
        assertBackOnThePager();
        // ... and so does the home toolbar's menu button while a detail screen is open (toggleDrawer).
        home.findViewById(R.id.llMoreDay).performClick();
        assertTrue(shown() instanceof DailyFragment);
        clickNavigation(main.findViewById(R.id.toolbar));
        assertBackOnThePager();
    }

    @Test
    public void anEmptyListHidesThePagerAndBackBringsItBack() {
        rememberSettings(false, true, false);
        openParis();
        // An empty day list under "KEY_DAY", shown through the same showFragment call the app
        // uses.
        DailyFragment empty = new DailyFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("KEY_DAY", new ArrayList<DataDay>());
        empty.setArguments(arguments);
        main.showFragment(empty, true);
        shown();
        // The empty list is hidden, while the pager and home options are hidden as for any detail
        // screen.
        assertEquals(View.GONE, empty.getView().findViewById(R.id.lvDay).getVisibility());
        assertEquals(View.GONE, main.getViewPager().getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rl_option_home).getVisibility());

        main.onBackPressed();
        assertBackOnThePager();
    }

    @Test
    public void aDayNameOpensThatDaysHoursFetchedOnceThenFromTheCacheAndOfflineShowsTheToast() {
        rememberSettings(false, true, false);
        openParis();
        RecyclerView days = home.findViewById(R.id.rvDay);
        // measure(0, 0) is unspecified in both directions; the layout then gives the day list room
        // to create its children, and child 2 is the third day.
        days.measure(0, 0);
        days.layout(0, 0, 1000, 4000);
        // The day's time is in seconds, as the multiplication by 1000 below shows.
        long time = stored().getDaily().getData().get(2).getTime();
        // Baseline count after the home page loaded, so only the day's own requests are counted.
        int asked = server.requestCount("forecast");

        days.getChildAt(2).findViewById(R.id.tvDayItem).performClick();
        Fragment detail = shown();
        assertTrue(detail instanceof HourlyWeatherFragment);
        ListView list = detail.getView().findViewById(R.id.lvHour);
        waitFor("the day's hours", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(asked + 1, server.requestCount("forecast"));
        // The stand-in answers for the asked time: that day's 24 hours from its midnight.
        assertEquals(24, list.getAdapter().getCount());
        assertEquals(time, ((DataHour) list.getAdapter().getItem(0)).getTime());
        DateFormat date = android.text.format.DateFormat.getDateFormat(app);
        // The title's date is the day's instant formatted in UTC with the device's date format.
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(app.getString(R.string.title_hourly_weather) + " " + date.format(new Date(time * 1000L)),
                text(detail.getView(), R.id.tv_hourly_time));
        // The spinner is gone once the hours are shown.
        assertEquals(View.GONE, detail.getView().findViewById(R.id.progressBar).getVisibility());
        StandInServer.Place paris = StandInServer.findPlace("Paris");
        // The hours are cached per place and per day time.
        assertNotNull(ApplicationModules.getInstance().getHourlyWeatherData(app, paris.lat(), paris.lng(), time));
        main.onBackPressed();
        assertBackOnThePager();

        // The second tap must show the 24 hours from the cache, with no new request even after
        // settling.
        days.getChildAt(2).findViewById(R.id.tvDayItem).performClick();
        Fragment again = shown();
        assertEquals(24, ((ListView) again.getView().findViewById(R.id.lvHour)).getAdapter().getCount());
        settle();
        assertEquals(asked + 1, server.requestCount("forecast"));
        main.onBackPressed();
        shown();

        // Offline, an uncached day only toasts: no request is made and the spinner is hidden.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        days.getChildAt(3).findViewById(R.id.tvDayItem).performClick();
        Fragment offline = shown();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, offline.getView().findViewById(R.id.progressBar).getVisibility());
        assertEquals(asked + 1, server.requestCount("forecast"));
    }

    /** Shows a home page, taps one of its days and returns the hours listed, then goes back. */
    private List<Double> hoursOfDay(int position, int day) {
        // Moves to the page before waiting, since its forecast may not be drawn yet.
        main.getViewPager().setCurrentItem(position);
        View page = page(main, position).getView();
        waitFor("the page's forecast", () -> !text(page, R.id.tvTemperature).isEmpty());
        RecyclerView days = page.findViewById(R.id.rvDay);
        days.measure(0, 0);
        days.layout(0, 0, 1000, 4000);
        days.getChildAt(day).findViewById(R.id.tvDayItem).performClick();
        ListView list = shown().getView().findViewById(R.id.lvHour);
        waitFor("the day's hours", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<Double> hours = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            hours.add(((DataHour) list.getAdapter().getItem(i)).getTemperature());
        // Goes back and idles, so the next call starts from the pager.
        main.onBackPressed();
        shown();
        return hours;
    }

    @Test
    public void aDaysHoursAreAskedForAndStoredForEachPlace() {
        rememberSettings(false, true, false);
        savePlaces("Paris", "London");
        main = launchMain();
        List<Double> paris = hoursOfDay(1, 3);
        // The first visits to Paris and to London each add two forecast requests, and the repeat
        // visits add none.
        assertEquals(2, server.requestCount("forecast"));
        // London's day starts at the same instant as Paris's, yet has hours of its own.
        List<Double> london = hoursOfDay(2, 3);
        assertEquals(4, server.requestCount("forecast"));
        // London differs from Paris at the same day time, so the cache is keyed by place as well
        // as time.
        assertNotEquals(paris, london);
        assertEquals(paris, hoursOfDay(1, 3));
        assertEquals(london, hoursOfDay(2, 3));
        assertEquals(4, server.requestCount("forecast"));
    }
}
