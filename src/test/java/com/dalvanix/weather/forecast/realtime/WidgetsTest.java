/*
 * Checks the two widget providers from placement to tapping, with the app's widget services run by
 * hand. place() adds a widget, and widget() and tap() idle the main looper so the provider's
 * broadcasts and redraws have landed. A refresh is never run automatically: refreshAsked() takes
 * the service intent the provider started, and runRefresh() builds that service with it.
 * runRefresh() then waits on the server's forecast count and idles a second for the delayed
 * redraw. Forecasts are seeded as JSON through ApplicationModules, so each test can set the
 * temperature and the age of the data.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dalvanix.weather.forecast.realtime.activities.SettingActivity;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.service.WidgetService;
import com.dalvanix.weather.forecast.realtime.service.WidgetTransService;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProvider;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProviderTrans;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetStateStore;
import com.google.gson.Gson;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

import standin.StandInServer;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's AppWidgetManager plays the launcher: it places the widgets, calls the provider's
 * onUpdate and keeps the views the provider draws; button taps go back to the provider as
 * broadcasts, and the services the provider starts are run as Android would run them.
 */
public class WidgetsTest extends AppTestCase {
    /**
     * Set by place(). widget(), tap() and spinning() read it, so place() must run first in each
     * test.
     */
    private ShadowAppWidgetManager launcher;

    private int place(Class<? extends WidgetProviderTrans> provider) {
        launcher = shadowOf(AppWidgetManager.getInstance(app));
        // Each call gives a new widget id drawn with the trans layout, whichever provider is used.
        return launcher.createWidget(provider, R.layout.view_widget_trans);
    }

    private View widget(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return launcher.getViewFor(id);
    }

    private void tap(int id, int viewId) {
        widget(id).findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean spinning(int id) {
        // A widget counts as spinning only while the animated icon is shown and the plain refresh
        // icon is gone.
        return widget(id).findViewById(R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE
                && widget(id).findViewById(R.id.iv_refresh_widget).getVisibility() == View.GONE;
    }

    /**
     * The refresh the widget asked for, or null; other starts (onEnabled's) are passed over.
     */
    private Intent refreshAsked() {
        // Drains the queue of started services in order. Services passed over are consumed, so a
        // later call only sees starts made after this one, and the loop returns null once the
        // queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.hasExtra("WIDGET_REFRESH"))
                return intent;
        return null;
    }

    /**
     * Runs the asked refresh in its service and waits for the answer and the redraw a second later.
     */
    private void runRefresh(Class<? extends Service> service, int forecasts) {
        Intent intent = refreshAsked();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        // The server counts forecast requests over the whole test, so callers pass the running
        // total: 1, then 2, then 3.
        waitFor("the forecast answer", () -> server.requestCount("forecast") == forecasts);
        settle();
        // The widget redraws one second after the answer, so the clock is advanced that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String id(String place) {
        StandInServer.Place p = StandInServer.findPlace(place);
        // The "lat,lng" id that keys both the stored forecast and the refresh bookkeeping.
        return WeatherUtils.formatLatLng(p.lat(), p.lng());
    }

    private WeatherEntity stored(String place) {
        return ApplicationModules.getInstance().getWeatherData(app, id(place));
    }

    private void store(String place, String json) {
        ApplicationModules.getInstance().saveWeatherData(app, id(place), new Gson().fromJson(json, WeatherEntity.class));
    }

    /**
     * Stores a forecast whose present conditions are the given temperature, updated minutes ago.
     */
    private void store(String place, double fahrenheit, int minutesAgo) {
        // currently.time is in seconds and updatedTime is in milliseconds. The 60000L literal
        // keeps the product a long, so 60 minutes gives 3,600,000 ms with no int overflow.
        store(place, "{\"offset\":\"1\",\"currently\":{\"time\":" + System.currentTimeMillis() / 1000 + ",\"temperature\":"
                + fahrenheit + ",\"summary\":\"Clear\"},\"updatedTime\":" + (System.currentTimeMillis() - minutesAgo * 60000L) + "}");
    }

    private static String celsius(double fahrenheit) {
        // Rounds the Fahrenheit value before converting and rounds again after, the same steps the
        // widget text follows. For example, 212 gives 100.
        return String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(fahrenheit))));
    }

    @Test
    public void theWidgetShowsAPlaceStepsThroughThePlacesRefreshesAndOpensTheApp() {
        rememberSettings(false, true, false);
        savePlaces("Paris", "Cairo");
        int id = place(WidgetProviderTrans.class);
        // Before the first answer the address shows "--" and the spinner runs.
        assertEquals("--", text(widget(id), R.id.tv_address_widget));
        assertTrue(spinning(id));
        runRefresh(WidgetTransService.class, 1);
        assertEquals("Paris, France", text(widget(id), R.id.tv_address_widget));
        assertEquals(celsius(stored("Paris").getCurrently().getTemperature()), text(widget(id), R.id.tv_temperature_widget));
        assertEquals("O C", text(widget(id), R.id.tv_temperature_type));
        assertTrue(!spinning(id));

        tap(id, R.id.iv_next_widget);
        // Moving to Cairo asks for a refresh, the second forecast request of the test.
        runRefresh(WidgetTransService.class, 2);
        assertEquals("Cairo, Egypt", text(widget(id), R.id.tv_address_widget));
        assertEquals(celsius(stored("Cairo").getCurrently().getTemperature()), text(widget(id), R.id.tv_temperature_widget));
        // Both places are stored now, so stepping forward and back redraws at once, with no new
        // request. Forward from Cairo wraps around to Paris.
        tap(id, R.id.iv_next_widget);
        assertEquals("Paris, France", text(widget(id), R.id.tv_address_widget));
        tap(id, R.id.iv_previous_widget);
        assertEquals("Cairo, Egypt", text(widget(id), R.id.tv_address_widget));

        // An hour-old forecast is drawn as stored until a refresh asks for a new one.
        store("Cairo", 212, 60);
        WeatherUtils.updateTransWidgets(app);
        // 212 °F is drawn as "100" from the stored data, even though it is an hour old.
        assertEquals("100", text(widget(id), R.id.tv_temperature_widget));
        tap(id, R.id.iv_refresh_widget);
        assertTrue(spinning(id));
        runRefresh(WidgetTransService.class, 3);
        // The refresh replaced the stored forecast within the last minute.
        assertTrue(stored("Cairo").getUpdatedTime() > System.currentTimeMillis() - 60000);
        assertEquals(celsius(stored("Cairo").getCurrently().getTemperature()), text(widget(id), R.id.tv_temperature_widget));
        assertTrue(!spinning(id));

        // A tap opens the app at the widget's place.
        tap(id, R.id.ll_widget);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Cairo, Egypt", open.getStringExtra("KEY_LOCATION_WIDGET"));
        // The settings screen passes straight on to the home screen, which after two seconds shows
        // Cairo's page at index 2.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, open).create().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, main.getViewPager().getCurrentItem());
    }

    @Test
    public void thePresentHourComesFromCurrentlyOrTheMatchingHourlyEntry() {
        rememberSettings(true, true, false);
        savePlaces("Paris");
        store("Paris", 50.2, 0);
        int id = place(WidgetProviderTrans.class);
        // In Fahrenheit, 50.2 is drawn as "50".
        assertEquals("50", text(widget(id), R.id.tv_temperature_widget));
        assertEquals("O F", text(widget(id), R.id.tv_temperature_type));
        assertEquals("Clear", text(widget(id), R.id.tv_summary_widget));

        // Currently two hours old: the present hour's entry, asked again only once 30 minutes old.
        long now = System.currentTimeMillis() / 1000;
        // Three hourly entries an hour apart; the middle one falls at the present hour.
        String hours = "\"hourly\":{\"data\":[{\"time\":" + (now - 3600) + ",\"temperature\":60.0}"
                + ",{\"time\":" + now + ",\"temperature\":68.4,\"summary\":\"Rain\",\"icon\":\"rain\"}"
                + ",{\"time\":" + (now + 3600) + ",\"temperature\":70.0}]}";
        String earlier = "{\"offset\":\"1\",\"currently\":{\"time\":" + (now - 7200) + ",\"temperature\":50.2}," + hours;
        store("Paris", earlier + ",\"updatedTime\":" + (System.currentTimeMillis() - 29 * 60000) + "}");
        WeatherUtils.updateTransWidgets(app);
        // The two-hour-old currently block is passed over for the present hourly entry, which
        // gives 68.4 → "68" and its summary.
        assertEquals("68", text(widget(id), R.id.tv_temperature_widget));
        assertEquals("Rain", text(widget(id), R.id.tv_summary_widget));
        // At 29 minutes old no refresh is asked.
        assertNull(refreshAsked());
        store("Paris", earlier + ",\"updatedTime\":" + (System.currentTimeMillis() - 31 * 60000) + "}");
        rememberSettings(false, true, false);
        WeatherUtils.updateTransWidgets(app);
        // In Celsius, 68.4 rounds to 68, and (68 - 32) × 5 / 9 = 20.
        assertEquals("20", text(widget(id), R.id.tv_temperature_widget));
        // At 31 minutes old a refresh is asked.
        assertNotNull(refreshAsked());
    }

    @Test
    public void aFailedRefreshWithNothingStoredMarksThePlaceUntilTheNextTap() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        // With the server stopped, the first refresh fails.
        server.stop();
        int id = place(WidgetProvider.class);
        assertTrue(spinning(id));
        Intent intent = refreshAsked();
        assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1);
        // The failure adds the place's id to refreshingAddressIds, which is what the wait watches.
        waitFor("the failure", () -> WidgetStateStore.refreshingAddressIds.contains(id("Paris")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!spinning(id));
        assertEquals("--", text(widget(id), R.id.tv_address_widget));
        // While the place is marked, a redraw asks for no new refresh.
        WeatherUtils.updateWidgets(app);
        assertNull(refreshAsked());

        // Restarts the server on the port taken from server_url, so the app's requests reach it
        // again.
        server = StandInServer.start(Uri.parse(app.getString(R.string.server_url)).getPort());
        tap(id, R.id.iv_refresh_widget);
        assertTrue(spinning(id));
        runRefresh(WidgetService.class, 1);
        assertEquals("Paris, France", text(widget(id), R.id.tv_address_widget));
        // A successful answer clears the mark.
        assertTrue(WidgetStateStore.refreshingAddressIds.isEmpty());

        // The running service redraws every minute and every 30 minutes.
        store("Paris", 212, 0);
        // A time tick redraws from the stored data: 212 °F is drawn as "100".
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertEquals("100", text(widget(id), R.id.tv_temperature_widget));
        store("Paris", 32, 0);
        // Thirty minutes of clock time bring another redraw: 32 °F is drawn as "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals("0", text(widget(id), R.id.tv_temperature_widget));
    }

    @Test
    public void theFirstAnswerForAPlaceStopsTheSpinnerOfEachWidgetShowingIt() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        // Paris is stored an hour old, so both widgets draw it before refreshing.
        store("Paris", 50, 60);
        int first = place(WidgetProviderTrans.class), second = place(WidgetProviderTrans.class);
        tap(first, R.id.iv_refresh_widget);
        tap(second, R.id.iv_refresh_widget);
        assertTrue(spinning(first) && spinning(second));
        // Two widgets for one place lead to a single forecast request, and its answer stops both
        // spinners.
        runRefresh(WidgetTransService.class, 1);
        assertTrue(!spinning(first));
        assertTrue(!spinning(second));
    }

    @Test
    public void withoutAPlaceTheEmptyLayoutOpensTheSettings() {
        // With no saved place the empty layout is drawn and no refresh is asked.
        int id = place(WidgetProviderTrans.class);
        assertNotNull(widget(id).findViewById(R.id.ll_widget_empty));
        assertNull(refreshAsked());
        tap(id, R.id.ll_widget_empty);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), open.getComponent().getClassName());
        // The settings screen gets the widget's id under "appWidgetId".
        assertEquals(id, open.getIntExtra("appWidgetId", -1));

        savePlaces("Paris");
        // Once a place exists, refreshWidgets swaps in the full layout and asks for a refresh.
        WeatherUtils.refreshWidgets(app);
        assertNull(widget(id).findViewById(R.id.ll_widget_empty));
        assertNotNull(refreshAsked());
    }
}
