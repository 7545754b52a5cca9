/*
 * Gives each Robolectric test the application, a server on the port of the configured server URL
 * with its counters reset, and helpers that save places and first-run settings. waitFor and settle
 * run the main looper so that posted work gets done. The @After step empties every ForecastMode
 * registry and the widget state, because static fields outlive a test and would otherwise carry
 * listeners and state into the next one.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetStateStore;
import com.tempoegyptl.zakpro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server runs at the address of R.string.server_url and
 * locates this machine in Paris unless a test says otherwise; state the app keeps in static
 * fields is cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static so that static helpers can reach it; every test's setup assigns it again.
     */
    protected static StandInServer server;
    protected Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        // Only the port of R.string.server_url is used to start the server, so the app's requests
        // to that URL arrive here.
        server = StandInServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        // Counts start from zero so that a test's checks see only its own requests.
        server.resetCounts();
        server.locateIp("127.0.0.1", "Paris");
    }

    @After
    public void clearStaticState() {
        // Clears each list in place: the notifiers and registries are final fields, so they are
        // emptied rather than replaced.
        for (ForecastMode.Registry<?> registry : new ForecastMode.Registry<?>[]{ForecastMode.temperatureUnitChange,
                ForecastMode.distanceUnitChange, ForecastMode.timeFormatChange, ForecastMode.timeTickListener,
                ForecastMode.screenRegistry, ForecastMode.timeRegistry, ForecastMode.unlockRegistry})
            registry.listeners().clear();
        // The static set of refreshing ids also outlives the test, so it is emptied along with the
        // stored widget state.
        WidgetStateStore.refreshingAddressIds.clear();
        WidgetStateStore.clearStoredState(app);
    }

    /**
     * Runs the main looper until the condition holds; answers from the server and from
     * background threads arrive through it.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Gives up after 15 seconds with an AssertionError that names what was awaited.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);
            // Idling runs everything queued on the main looper, and the 10 ms sleep then gives
            // background threads time to post more work.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets the server and the app's background work answer for a second.
     */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        // Reuses waitFor, so the main looper keeps running for the whole second instead of the
        // thread just sleeping.
        waitFor("a second to pass", () -> System.currentTimeMillis() > end);
    }

    /**
     * Saves places of the stand-in server's table, as the places screen does.
     */
    protected void savePlaces(String... names) {
        for (String name : names) {
            StandInServer.Place place = StandInServer.findPlace(name);
            // The saved name is the place's name and its country joined by a comma and a space.
            Address address = new Address(place.name() + ", " + place.country(), false);
            // Geometry is set so the place has coordinates; WidgetNavigator skips places that have
            // none.
            address.setGeometry(new Geometry(new Location(place.lat(), place.lng())));
            Preference.addAddress(app, address);
        }
    }

    /**
     * The settings as the first-run screen stores them.
     */
    protected void rememberSettings(boolean fahrenheit, boolean km, boolean twelveHour) {
        // KEY_REMEMBER marks the settings as already chosen; the three flags that follow are
        // stored as the strings "true" or "false".
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), app);
        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", String.valueOf(km), app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(twelveHour), app);
    }
}
