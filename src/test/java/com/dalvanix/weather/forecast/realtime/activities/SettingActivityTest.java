/*
 * Robolectric tests of the first-run setup screen: SettingActivity guesses temperature and
 * distance units from the IP location answer, stores the user's choices through PreferenceHelper,
 * schedules alarms and forwards to MainActivity, and a remembered setup skips the screen. The fake
 * server, app, waitFor and settle come from AppTestCase, and Robolectric shadows let the tests
 * read started intents, scheduled alarms and toasts.
 */
package com.dalvanix.weather.forecast.realtime.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ToggleButton;

import com.dalvanix.weather.forecast.realtime.AppTestCase;
import com.dalvanix.weather.forecast.realtime.MainActivity;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.util.CountryUnits;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTestCase {

    /**
     * Also proves that the package's launcher intent points at SettingActivity; setup() drives the
     * activity through create, start and resume, so its views exist.
     */
    private SettingActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private ToggleButton toggle(SettingActivity activity, int id) {
        return (ToggleButton) activity.findViewById(id);
    }

    @Test
    public void firstRunGuessesUnitsStoresThemAndOpensTheHomeScreen() {
        server.locateIp("127.0.0.1", "New York");
        SettingActivity activity = launch();
        // The unit guess arrives only after the IP lookup answers, so the toggle is polled rather
        // than read at once; an unchecked distance toggle means miles, stored below as
        // KEY_KM_DISTANCE false.
        waitFor("the Fahrenheit guess", () -> toggle(activity, R.id.tgTemperature_setting).isChecked());
        assertFalse(toggle(activity, R.id.tgDistance_setting).isChecked());

        // Flips the 12-hour format from its unchecked default, which is why KEY_FORMAT_TIME_12H is
        // expected as true.
        toggle(activity, R.id.tg_format_time_setting).performClick();
        activity.findViewById(R.id.tvDone).performClick();

        // Done stores each setting as the string "true" or "false"; KEY_REMEMBER is what lets a
        // later launch skip this screen.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_REMEMBER", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("false", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", app));
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // These two are expected on although the test never touches them.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertTrue(activity.isFinishing());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Done must leave exactly four alarms with the system.
        assertEquals(4, alarms.getScheduledAlarms().size());

        // Done both finishes this screen and starts MainActivity, whose pager should reach four
        // pages and open on the second (index 1).
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor("the home pager", () -> main.getViewPager().getAdapter() != null && main.getViewPager().getAdapter().getCount() == 4);
        assertEquals(1, main.getViewPager().getCurrentItem());
    }

    @Test
    public void otherCountriesKeepCelsiusAndKilometres() {
        // No location is set up here; the test waits for the single IP request and lets the answer
        // settle before it reads the toggles, which should show Celsius (unchecked) and kilometres
        // (checked).
        SettingActivity activity = launch();
        waitFor("the location answer", () -> server.requestCount("ip") == 1);
        settle();
        assertFalse(toggle(activity, R.id.tgTemperature_setting).isChecked());
        assertTrue(toggle(activity, R.id.tgDistance_setting).isChecked());
    }

    @Test
    public void countryListsHoldTheUnitsOfTheirCountries() {
        // Spot checks: US is in both lists, GB is in the miles list but not the Fahrenheit list,
        // and FR is not in the miles list.
        assertTrue(Arrays.asList(CountryUnits.FAHRENHEIT_COUNTRIES).containsAll(Arrays.asList("US", "LR", "BS")));
        assertTrue(Arrays.asList(CountryUnits.MILES_COUNTRIES).containsAll(Arrays.asList("US", "GB", "LR", "MM")));
        assertFalse(Arrays.asList(CountryUnits.FAHRENHEIT_COUNTRIES).contains("GB"));
        assertFalse(Arrays.asList(CountryUnits.MILES_COUNTRIES).contains("FR"));
    }

    @Test
    public void booleansAndStringsReadTheSameStoredValue() {
        // Booleans and strings share one stored value: a saved boolean reads back as the string
        // "true", a saved "TRUE" reads as boolean true, and a missing key reads as false or null.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", app));
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "TRUE", app);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", app));
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NEVER_SAVED", app));
        assertNull(PreferenceHelper.getStringKey("KEY_NEVER_SAVED", app));
    }

    @Test
    public void aRememberedSetupForwardsAtOnceWithTheWidgetsPlace() {
        // With KEY_REMEMBER set, create() alone must finish the screen and pass the widget's place
        // on to MainActivity with KEY_HAS_WIDGET, making no IP request.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent fromWidget = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, fromWidget).create();
        assertTrue(controller.get().isFinishing());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Paris, France", next.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(next.getBooleanExtra("KEY_HAS_WIDGET", false));
        assertEquals(0, server.requestCount("ip"));
    }

    @Test
    public void theLockToggleAsksForTheOverlayPermissionAndARefusalUnchecksIt() {
        SettingActivity activity = launch();
        ToggleButton lock = toggle(activity, R.id.tgLock_settings);
        // Turning the lock on asks for the overlay permission through startActivityForResult;
        // replaying a cancelled result must switch the toggle back off.
        lock.performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
        assertFalse(lock.isChecked());
    }

    @Test
    public void withNotificationsBlockedDoneOnlyWarns() {
        // With notifications blocked, Done shows the enable-notification toast and schedules
        // nothing.
        shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        SettingActivity activity = launch();
        activity.findViewById(R.id.tvDone).performClick();
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
