/*
 * Exercises the navigation drawer built by NavigationDrawerFragment, mostly from MainActivity and
 * once from RadarActivity. It covers the unit and notification toggles, the lock-screen toggle
 * with the home lock icon, and each menu entry. Drawer views are reached through
 * NavigationDrawerFragment's static drawerLayout and drawerView. Effects are read back from
 * preferences, from the AlarmManager and NotificationManager shadows, from the started and stopped
 * service queues, and from the intents the activity started. Opening or closing the drawer needs
 * tapMenu and drawFrames to move the slide.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.dalvanix.weather.forecast.realtime.activities.MyLocationActivity;
import com.dalvanix.weather.forecast.realtime.activities.radar.RadarActivity;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.fragments.NavigationDrawerFragment;
import com.dalvanix.weather.forecast.realtime.models.Settings;
import com.dalvanix.weather.forecast.realtime.service.AlarmService;
import com.dalvanix.weather.forecast.realtime.service.NotificationService;
import com.dalvanix.weather.forecast.realtime.service.ServiceLockScreen;
import com.dalvanix.weather.forecast.realtime.util.LockScreenManager;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInServer;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.page;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestCase {
    private MainActivity main;

    /** Robolectric draws no frames: the drawer's slide is advanced as drawn frames would. */
    static void drawFrames() {
        // Forty steps of 16 ms, about 640 ms, each letting computeScroll advance the drawer's
        // slide as one frame would.
        for (int i = 0; i < 40; i++) {
            NavigationDrawerFragment.drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static boolean drawerOpen() {
        return NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Taps the toolbar's menu icon. */
    static void tapMenu(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, the navigation icon among them.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        drawFrames();
    }

    /** Taps a view of the drawer (the home screen has its own llLocation). */
    private void tap(int id) {
        NavigationDrawerFragment.drawerView.findViewById(id).performClick();
        // Runs the work the tap posted, so its effects are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean checked(int id) {
        return ((ToggleButton) NavigationDrawerFragment.drawerView.findViewById(id)).isChecked();
    }

    private void tapLockIcon() {
        main.findViewById(R.id.ll_lock_home).performClick();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int lockIcon() {
        // The icon is identified by the resource id its drawable was created from.
        return shadowOf(((ImageView) main.findViewById(R.id.iv_lock_home)).getDrawable()).getCreatedFromResId();
    }

    private List<ScheduledAlarm> alarms(Class<?> service) {
        List<ScheduledAlarm> found = new ArrayList<>();
        // Keeps only alarms whose PendingIntent holds an intent for the given service.
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(service.getName()))
                found.add(alarm);
        return found;
    }

    private boolean started(Class<?> service) {
        // Consumes the queue up to and including the first match, so each call sees only starts
        // not yet consumed.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(service.getName()))
                return true;
        return false;
    }

    private Intent nextActivity() {
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachToggleStoresItsValueAndActsAtOnce() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        // With the overlay permission granted, the lock toggle turns on at once instead of asking.
        ShadowSettings.setCanDrawOverlays(true);
        main = HomeScreenTest.launchMain();
        View paris = page(main, 1).getView();
        waitFor("Paris's forecast", () -> !text(paris, R.id.tvTemperature).isEmpty());
        tapMenu(main);
        assertTrue(drawerOpen());
        assertEquals("Version 1.0", text(main.getWindow().getDecorView(), R.id.tv_version));

        tap(R.id.tgTemperature);
        // Unit settings are stored as the strings "true" and "false". Each tap flips the
        // remembered value, from Celsius, kilometres and 24 hours.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("F", text(paris, R.id.tvTypeTemperature));
        tap(R.id.tgDistance);
        assertEquals("false", PreferenceHelper.getStringKey("KEY_KM_DISTANCE", app));
        assertEquals(app.getString(R.string.MPH), text(paris, R.id.tvSpeed));
        tap(R.id.tg_time_format_menu);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));

        // Daily notifications schedule daily repeating alarms for AlarmService at 6, 12 and 18
        // o'clock.
        tap(R.id.tg_alarm);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        List<Integer> hours = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (ScheduledAlarm alarm : alarms(AlarmService.class)) {
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            calendar.setTimeInMillis(alarm.triggerAtTime);
            hours.add(calendar.get(Calendar.HOUR_OF_DAY));
        }
        // Sorted because the order of scheduling is not part of the check.
        hours.sort(null);
        assertEquals(List.of(6, 12, 18), hours);
        tap(R.id.tg_alarm);
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertTrue(alarms(AlarmService.class).isEmpty());

        tap(R.id.tg_notifi_ongoing);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // The ongoing notification repeats every 30 minutes, i.e. 30 × 60 × 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarms(NotificationService.class).get(0).interval);
        assertTrue(started(NotificationService.class));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 1122 is posted, so turning the toggle off can be seen removing
        // it.
        notifications.notify(1122, new Notification());
        tap(R.id.tg_notifi_ongoing);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        assertTrue(alarms(NotificationService.class).isEmpty());
        assertNull(shadowOf(notifications).getNotification(1122));

        tap(R.id.tg_lock_screen);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, lockIcon());
        assertTrue(started(ServiceLockScreen.class));
        assertTrue(LockScreenManager.getInstance().isRegistered(app));
        // Unregistering keeps the LockScreenManager singleton's registration from carrying into
        // other tests.
        LockScreenManager.getInstance().unregister(app);
    }

    @Test
    public void theLockIconAndTheLockToggleKeepInStepAndTurningOffAsksFirst() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        ShadowSettings.setCanDrawOverlays(true);
        main = HomeScreenTest.launchMain();
        while (shadowOf(app).getNextStoppedService() != null) ; // the launch stops the lock service
        // The home lock icon turns the lock on and checks the drawer's toggle with it.
        tapLockIcon();
        assertTrue(checked(R.id.tg_lock_screen));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        tap(R.id.tg_lock_screen);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.txt_off_lock_screen), shadowOf(confirm).getMessage().toString());
        // Turning off asks first, in a dialog that cannot be dismissed without choosing.
        assertFalse(shadowOf(confirm).isCancelable());
        // Declining keeps the lock on and stops no service.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(checked(R.id.tg_lock_screen));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertNull(shadowOf(app).getNextStoppedService());

        tap(R.id.tg_lock_screen);
        // Confirming turns the lock off, shows the unlocked icon and stops ServiceLockScreen.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_unlock_home, lockIcon());
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Without the overlay permission the toggle asks for it and stores nothing; a refusal puts
        // it back off.
        ShadowSettings.setCanDrawOverlays(false);
        tap(R.id.tg_lock_screen);
        Intent ask = nextActivity();
        // Asks for the overlay permission through the settings screen, storing nothing yet.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        // A cancelled result turns the toggle and the icon back off.
        shadowOf(main).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(checked(R.id.tg_lock_screen));
        assertEquals(R.drawable.ic_unlock_home, lockIcon());
    }

    @Test
    public void anUnlockThatChangesNoToggleLeavesTheRadarDrawersLockToggleToTheUser() {
        savePlaces("Paris");
        ShadowSettings.setCanDrawOverlays(true);
        // RadarActivity is opened with its place as a "lat,lng" string.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class,
                new Intent(app, RadarActivity.class).putExtra("ADDRESS_ID", "48.8566,2.3522")).setup().get();
        // After the app's unlock broadcast, the radar drawer's lock toggle must still turn the
        // lock on.
        app.sendBroadcast(new Intent("com.tempoegyptl.zakpro.unlock"));
        shadowOf(Looper.getMainLooper()).idle();
        radar.findViewById(R.id.tg_lock_screen).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(started(ServiceLockScreen.class));
        LockScreenManager.getInstance().unregister(app);
    }

    @Test
    public void unitTogglesChangeNothingUntilTheSettingsAreRemembered() {
        // The remembered Settings say Fahrenheit while the string key says "false", and the toggle
        // is checked from Settings.
        Settings settings = new Settings();
        settings.isTemperatureF = true;
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        savePlaces("Paris");
        main = HomeScreenTest.launchMain();
        View paris = page(main, 1).getView();
        waitFor("Paris's forecast", () -> !text(paris, R.id.tvTemperature).isEmpty());
        assertTrue(checked(R.id.tgTemperature));
        tap(R.id.tgTemperature);
        tap(R.id.tgTemperature);
        // After two taps neither the stored string nor the Celsius page has changed.
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        assertEquals("C", text(paris, R.id.tvTypeTemperature));
    }

    @Test
    public void withNotificationsBlockedTheNotificationTogglesOnlyToast() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        // With notifications blocked, the daily toggle is not clickable and the ongoing toggle
        // only shows a toast.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        main = HomeScreenTest.launchMain();
        assertFalse(NavigationDrawerFragment.drawerView.findViewById(R.id.tg_alarm).isClickable());
        tap(R.id.tg_notifi_ongoing);
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        // The key is never written, not even as false.
        assertNull(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", app));
        assertTrue(alarms(NotificationService.class).isEmpty());
        assertFalse(started(NotificationService.class));
    }

    @Test
    public void eachEntryStartsItsScreenOrIntentAndClosesTheDrawer() {
        rememberSettings(false, true, false);
        savePlaces("Paris", "Cairo");
        // A resolvable target for plain-text ACTION_SEND, so the share entry has an app to hand to
        // the chooser.
        ResolveInfo twitter = new ResolveInfo();
        twitter.activityInfo = new ActivityInfo();
        twitter.activityInfo.packageName = "com.twitter.android";
        twitter.activityInfo.name = "com.twitter.android.Composer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), twitter);
        main = HomeScreenTest.launchMain();
        // Drops the activity the launch started, so each nextActivity below belongs to its own
        // tap.
        nextActivity();

        String version = app.getString(R.string.version_code);
        int[] mails = {R.id.llfeedback, R.id.llReportProblem};
        // Each subject ends with the version_code string.
        String[] subjects = {"Feedback on rnforecast" + version, "Problem report on rnforecast" + version};
        for (int i = 0; i < mails.length; i++) {
            tapMenu(main);
            tap(mails[i]);
            // Each mail entry also closes the drawer, which needs frames to finish sliding.
            drawFrames();
            assertFalse(drawerOpen());
            Intent mail = nextActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@example.com", mail.getDataString());
            assertEquals(subjects[i], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        int[] stores = {R.id.llRate, R.id.llMoreApp, R.id.llRemoveAds};
        String[] pages = {"market://details?id=com.example.weatherapp", "market://developer?id=Sample+Apps+Studio",
                "market://details?id=com.example.weatherapp"};
        for (int i = 0; i < stores.length; i++) {
            // Drawer views take clicks even while it is closed, so these entries need no tapMenu.
            tap(stores[i]);
            assertEquals(pages[i], nextActivity().getDataString());
        }
        tap(R.id.llShare);
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps a send intent aimed at the resolved package.
        assertEquals("com.twitter.android", ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        // Item 2 is the second saved place, so the radar must receive Cairo's coordinates as
        // formatLatLng writes them.
        main.getViewPager().setCurrentItem(2);
        tap(R.id.llWeatherRadar);
        Intent radar = nextActivity();
        assertEquals(RadarActivity.class.getName(), radar.getComponent().getClassName());
        StandInServer.Place cairo = StandInServer.findPlace("Cairo");
        assertEquals(WeatherUtils.formatLatLng(cairo.lat(), cairo.lng()), radar.getStringExtra("ADDRESS_ID"));
        // llHome returns the pager to item 1.
        tap(R.id.llHome);
        assertEquals(1, main.getViewPager().getCurrentItem());
        tap(R.id.llLocation);
        assertEquals(MyLocationActivity.class.getName(), nextActivity().getComponent().getClassName());
    }
}
