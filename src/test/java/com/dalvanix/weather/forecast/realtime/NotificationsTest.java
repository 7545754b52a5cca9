/*
 * Drives NotificationService's ongoing notification (id 1122) and AlarmService's daily
 * notification (id 1133), reading what they post through Robolectric's notification manager.
 * Services are built directly with their intent, acting for the alarms that start them, and their
 * work runs off the main thread, so checks wait for a post rather than reading at once. Settings
 * and places go into preferences first, and storeParis plants a forecast of chosen age and
 * temperature so that shown values can be told apart from fetched ones. Request counts on the
 * server then show whether a run fetched or reused the stored forecast.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.models.weather.DataDay;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.StandInServer;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends AppTestCase {

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    /** Starts the service as its alarm does: IntentService work runs on a background thread. */
    private void run(Class<? extends Service> service, Intent intent) {
        // setClass retargets the caller's intent at the service, so callers supply only extras.
        Robolectric.buildService(service, intent.setClass(app, service)).create().startCommand(0, 1);
    }

    private void runOngoing() {
        run(NotificationService.class, new Intent());
    }

    private View ongoingViews() {
        Notification notification = notifications().getNotification(1122);
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so their texts
        // and images can be read. Callers wait for notification 1122 first, since an absent one
        // cannot be applied.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private WeatherEntity stored(String place) {
        StandInServer.Place p = StandInServer.findPlace(place);
        return ApplicationModules.getInstance().getWeatherData(app, p.lat(), p.lng());
    }

    /** The ongoing settings with Paris as the only place (current location off), 12-hour time with °F. */
    private void ongoingInParis(boolean fahrenheit) {
        // Current location is turned off so Paris is the only place the notification can show.
        rememberSettings(fahrenheit, true, fahrenheit);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        savePlaces("Paris");
    }

    /** Stores Paris's forecast as if fetched ageMinutes ago, at the given temperature in °F. */
    private void storeParis(double fahrenheit, int ageMinutes) {
        // Only the current block is given, so anything the service draws from it is the planted
        // temperature, the summary "Stored" and the icon name.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity("{\"currently\":{\"temperature\":" + fahrenheit
                + ",\"summary\":\"Stored\",\"icon\":\"clear-day\"}}");
        // The long literal keeps the arithmetic in long; for example, 15 minutes is 900000 ms in
        // the past.
        weather.setUpdatedTime(System.currentTimeMillis() - ageMinutes * 60000L);
        StandInServer.Place p = StandInServer.findPlace("Paris");
        ApplicationModules.getInstance().saveWeatherData(app, p.lat(), p.lng(), weather);
    }

    @Test
    public void ongoingNotificationShowsTheFetchedTemperatureAndGoesWhenTurnedOff() {
        ongoingInParis(false);
        runOngoing();
        waitFor("notification 1122", () -> notifications().getNotification(1122) != null);
        assertEquals(1, server.requestCount("forecast"));
        WeatherEntity weather = stored("Paris");
        // The stored forecast is in °F and the notification shows it converted and rounded, as
        // "N°C (summary)".
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(weather.getCurrently().getTemperature()));
        View views = ongoingViews();
        assertEquals(celsius + "°C (" + weather.getCurrently().getSummary() + ")", text(views, R.id.tv_temperature_second));
        assertEquals("Paris, France", text(views, R.id.tv_address_second));
        // With ongoingInParis(false) the clock is in 24-hour form, with no AM or PM.
        assertTrue(text(views, R.id.tv_time_system).matches("\\d\\d:\\d\\d"));
        int icon = WeatherUtils.getWeatherIcon(weather.getCurrently().getIcon());
        for (int id : new int[]{R.id.iv_large_weather, R.id.iv_small_weather})
            assertEquals(icon, shadowOf(((ImageView) views.findViewById(id)).getDrawable()).getCreatedFromResId());
        Notification notification = notifications().getNotification(1122);
        assertEquals(R.drawable.temp_image_c, notification.getSmallIcon().getResId());
        // The flags must match exactly, so any extra or missing flag fails.
        assertEquals(Notification.FLAG_AUTO_CANCEL | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, notification.flags);

        // A second run within 15 minutes draws the stored forecast without asking again.
        runOngoing();
        settle();
        assertEquals(1, server.requestCount("forecast"));

        // Turning the setting off makes the next run cancel 1122 without fetching.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        runOngoing();
        waitFor("notification 1122 to go", () -> notifications().getNotification(1122) == null);
        assertEquals(1, server.requestCount("forecast"));
    }

    @Test
    public void aForecastFifteenMinutesOldIsShownThenRefreshed() throws InterruptedException {
        ongoingInParis(true);
        // 50.4°F is shown rounded as 50 without conversion, because the °F setting is on.
        storeParis(50.4, 15);
        runOngoing();
        // The stored forecast is drawn on the service's thread; the main looper, which would hand
        // over the server's answer, is left still meanwhile.
        for (int i = 0; i < 1500 && notifications().getNotification(1122) == null; i++)
            Thread.sleep(10);
        assertEquals("50°F (Stored)", text(ongoingViews(), R.id.tv_temperature_second));
        assertTrue(text(ongoingViews(), R.id.tv_time_system).matches("\\d\\d:\\d\\d [AP]M"));
        // A forecast 15 minutes old is shown at once and then fetched again, so 15 minutes already
        // counts as old.
        waitFor("the refreshed forecast", () -> !"Stored".equals(stored("Paris").getCurrently().getSummary()));
        assertEquals(1, server.requestCount("forecast"));
        waitFor("notification 1122 from the answer", () -> text(ongoingViews(), R.id.tv_temperature_second)
                .equals(Math.round(stored("Paris").getCurrently().getTemperature()) + "°F ("
                        + stored("Paris").getCurrently().getSummary() + ")"));
        // The refreshed forecast carries a fresh update time.
        assertTrue(System.currentTimeMillis() - stored("Paris").getUpdatedTime() < 60000);
    }

    @Test
    public void theSmallIconLevelIsTheTemperatureWithNegativesAfterTheScale() {
        // °C: -5 is level 65; °F: -5 is level 145; positive values are their own level.
        Object[][] cases = {{false, 23.0, 65}, {false, 68.0, 20}, {true, -5.0, 145}, {true, 68.0, 68}};
        ongoingInParis(false);
        for (Object[] c : cases) {
            PreferenceHelper.saveBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", (Boolean) c[0], app);
            // Age 0 keeps every run on the stored forecast, so the final count is 0.
            storeParis((Double) c[1], 0);
            runOngoing();
            waitFor("notification 1122", () -> notifications().getNotification(1122) != null);
            Notification notification = notifications().getNotification(1122);
            assertEquals(c[2], notification.iconLevel);
            assertEquals((Boolean) c[0] ? R.drawable.temp_image_f : R.drawable.temp_image_c,
                    notification.getSmallIcon().getResId());
            // Clearing the posts makes the next wait see this case's notification rather than the
            // previous one.
            manager().cancelAll();
        }
        assertEquals(0, server.requestCount("forecast"));
    }

    @Test
    public void theCurrentLocationComesFirstAndNoPlaceCancelsTheNotification() {
        rememberSettings(false, true, false);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        savePlaces("Paris");
        StandInServer.Place cairo = StandInServer.findPlace("Cairo");
        Address current = new Address("Cairo, Egypt", true);
        current.setGeometry(new Geometry(new Location(cairo.lat(), cairo.lng())));
        // The current location's address, here Cairo, is saved under KEY_OBJECT_ADDRESS and takes
        // first place ahead of the saved Paris, whose forecast is never fetched.
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", app);
        runOngoing();
        waitFor("notification 1122", () -> notifications().getNotification(1122) != null);
        assertEquals("Cairo, Egypt", text(ongoingViews(), R.id.tv_address_second));
        assertNull(stored("Paris"));

        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // With current location off and Paris removed there is no place left, so the run cancels
        // 1122 without another request.
        Preference.removeAddressInDB(app, "Paris, France");
        runOngoing();
        waitFor("notification 1122 to go", () -> notifications().getNotification(1122) == null);
        assertEquals(1, server.requestCount("forecast"));
    }

    @Test
    public void theSixOClockAlarmPostsTheDaysForecast() {
        rememberSettings(false, true, false);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        PreferenceHelper.saveBooleanSPR("KEY_DAILY_NOTIFICATION", true, app);
        savePlaces("Paris");
        // HOUR_OF_DAY 6 picks the morning wording, and the text is the first daily entry's summary
        // with its minimum and maximum in °C.
        run(AlarmService.class, new Intent().putExtra("HOUR_OF_DAY", 6));
        waitFor("notification 1133", () -> notifications().getNotification(1133) != null);
        assertEquals(1, server.requestCount("forecast"));
        DataDay today = stored("Paris").getDaily().getData().get(0);
        Notification notification = notifications().getNotification(1133);
        assertEquals("This morning in Paris, France", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(today.getSummary() + ", " + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin()))
                        + "° to " + Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "°C",
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification's PendingIntent is expected to open MainActivity.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        // The evening alarm uses the forecast just stored; with the setting off nothing is posted.
        run(AlarmService.class, new Intent().putExtra("HOUR_OF_DAY", 18));
        waitFor("the evening title", () -> "This evening in Paris, France".equals(
                notifications().getNotification(1133).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals(1, server.requestCount("forecast"));
        // Posts are cleared first, so the later null check reflects only the 12 o'clock run with
        // the setting off.
        manager().cancelAll();
        PreferenceHelper.saveBooleanSPR("KEY_DAILY_NOTIFICATION", false, app);
        run(AlarmService.class, new Intent().putExtra("HOUR_OF_DAY", 12));
        // Nothing is posted here, so there is no event to wait for; settle lets the run finish
        // before the null check.
        settle();
        assertNull(notifications().getNotification(1133));
    }
}
