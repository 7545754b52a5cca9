/*
 * Exercises the lock-screen overlay under Robolectric, from arming it through the stored setting
 * and the overlay permission, through the screen-off broadcast that starts LockScreen, to the
 * windows it adds and removes. The helpers act for the system. runStarted takes queued service
 * intents and builds the matching service, lockView finds the lock window and lays it out, and
 * drag feeds touch sequences to it. Order matters: a ServiceLockScreen must be running, through
 * arm or the home screen's toggle, before screenOff can yield a LockScreen controller. Forecast
 * request counts on the server show when stored data was reused rather than fetched.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.daimajia.swipe.SwipeLayout;
import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.weather.WeatherEntity;
import com.dalvanix.weather.forecast.realtime.service.LockScreen;
import com.dalvanix.weather.forecast.realtime.service.ServiceLockScreen;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.google.gson.reflect.TypeToken;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import standin.StandInServer;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LockScreenTest extends AppTestCase {

    /** The windows of this app, the activities' and the lock screen's. */
    private List<View> windows() {
        // The views are copied into a new list, so callers hold a snapshot whose size they can
        // compare before and after windows come and go.
        WindowManager manager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        return new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(manager)).getViews());
    }

    private SwipeLayout lockView() {
        // Nothing lays out windows added through the window manager here, so the lock view is
        // measured and laid out at a fixed 480×800 before it is returned. Without this its width
        // would be 0 and drags sized from it would move nothing. The method returns null when no
        // lock window exists, which tests use to prove the lock was dismissed or never drawn.
        for (View view : windows())
            if (view.getId() == R.id.view_main_lock_screen) {
                view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                view.layout(0, 0, 480, 800);
                return (SwipeLayout) view;
            }
        return null;
    }

    /** Plays the system's part: creates the first service of that class the app asked for. */
    private <T extends Service> ServiceController<T> runStarted(Class<T> type) {
        // Drains the started-service queue in order and discards intents for other classes, so one
        // call can consume intents that a later call would have needed. It returns null when no
        // intent names the type, and assertNull(screenOff()) relies on that.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(type.getName()))
                return Robolectric.buildService(type, intent).create().startCommand(0, 1);
        return null;
    }

    /** Arms the lock screen as the settings do, with the overlay permission granted. */
    private ServiceController<ServiceLockScreen> arm() {
        // The permission, the settings and the KEY_LOCK_SCREEN flag are all in place before the
        // service starts. startService only queues the intent, and runStarted then creates the
        // service from it.
        ShadowSettings.setCanDrawOverlays(true);
        rememberSettings(false, true, false);
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        app.startService(new Intent(app, ServiceLockScreen.class));
        return runStarted(ServiceLockScreen.class);
    }

    private ServiceController<LockScreen> screenOff() {
        // Broadcasts are delivered on the main looper, so idling it runs the screen-off receivers.
        // Only after that has LockScreen been asked for, and the result is null when nothing
        // started it.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        return runStarted(LockScreen.class);
    }

    /** A finger put down on the view at the given fraction of its width, moved by dx, lifted. */
    private static void drag(View root, View on, float at, float dx) {
        drag(root, on, at, dx, true);
    }

    private static void drag(View root, View on, float at, float dx, boolean lift) {
        int[] place = new int[2];
        on.getLocationInWindow(place);
        // The touch point sits at fraction `at` of the view's width and at its vertical centre, in
        // window coordinates, because the events go to the root view.
        float x = place[0] + on.getWidth() * at, y = place[1] + on.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 20 ms apart each advance dx/10, so the last move lands exactly at x + dx. For
        // example, dx = 150 moves through +15, +30 and so on up to +150.
        for (int step = 1; step <= 10; step++)
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, MotionEvent.ACTION_MOVE, x + dx * step / 10, y, 0));
        // With lift false the gesture stays open, so a test can read the mid-drag state and then
        // end it with ACTION_CANCEL.
        if (lift)
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static String celsius(double fahrenheit) {
        long c = Math.round(WeatherUtils.fahrenheitToCelsius(fahrenheit));
        // Only values from 1 to 9 are zero-padded, so a temperature rounding to 5 gives "05",
        // while 0, negatives and two-digit values stay as they are, for example -5 stays "-5".
        // This matches the lock screen's temperature text.
        return (c > 0 && c < 10 ? "0" : "") + c;
    }

    private WeatherEntity stored() {
        // Reads the forecast stored under Paris's coordinates; it is null until one has been
        // fetched and saved.
        StandInServer.Place paris = StandInServer.findPlace("Paris");
        return ApplicationModules.getInstance().getWeatherData(app, paris.lat(), paris.lng());
    }

    @Test
    public void withTheLockOnAScreenOffShowsTheFirstPlacesForecastAndSlidingTheBarUnlocks() {
        ShadowSettings.setCanDrawOverlays(true);
        rememberSettings(false, true, false);
        savePlaces("Paris");
        MainActivity main = HomeScreenTest.launchMain();
        waitFor("the home forecast", () -> stored() != null);
        // The windows the activity already owns are counted here so later counts can be taken
        // relative to them.
        int activityWindows = windows().size();
        // The toggle is expected to set KEY_LOCK_SCREEN and ask for ServiceLockScreen, which
        // runStarted then creates as the system would.
        main.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        runStarted(ServiceLockScreen.class);

        screenOff();
        SwipeLayout lock = lockView();
        // The lock screen is compared against the object saved under KEY_ADD_DATABASE_WEATHER. The
        // anonymous TypeToken subclass keeps the generic type for Gson to read it back.
        WeatherEntity shown = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER",
                new TypeToken<WeatherEntity>() {
                }.getType(), app);
        assertEquals("Paris, France", text(lock, R.id.tv_address_lock));
        assertEquals(celsius(shown.getCurrently().getTemperature()), text(lock, R.id.tv_temperature_lock));
        // With the 12-hour setting not yet on, the AM/PM label is empty.
        assertEquals("", text(lock, R.id.tv_type_time_lock_home));
        settle();
        // Still one request, the home screen's, so opening the lock screen reused the stored
        // forecast.
        assertEquals(1, server.requestCount("forecast"));

        // The clock follows the 12-hour setting at the next minute.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        // The clock refreshes on ACTION_TIME_TICK, so the changed preference only shows after this
        // broadcast is delivered.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("", text(lock, R.id.tv_type_time_lock_home));

        // Half way the knob goes back; to the end it unlocks, with the bar, not the layout, moving.
        View bar = lock.findViewById(R.id.iv_unlock);
        // Half the bar's width is not enough: the lock keeps its two windows on top of the
        // activity's.
        drag(lock, bar, 0.05f, bar.getWidth() * 0.5f);
        assertEquals(activityWindows + 2, windows().size());
        drag(lock, bar, 0.05f, bar.getWidth());
        // An offset of 0 shows the SwipeLayout itself never moved while the bar was dragged.
        assertEquals(0, lock.getOffset());
        assertEquals(activityWindows, windows().size());
    }

    @Test
    public void anOldOrMissingForecastIsAskedForStoredAndShownAndOfflineAToastSaysSo() {
        savePlaces("Paris");
        arm();
        ServiceController<LockScreen> first = screenOff();
        // The forecast fetch runs asynchronously, so this waits until it is stored and the
        // temperature is drawn.
        waitFor("the lock screen's forecast", () -> stored() != null && !text(lockView(), R.id.tv_temperature_lock).isEmpty());
        assertEquals(1, server.requestCount("forecast"));
        assertEquals("Paris, France", text(lockView(), R.id.tv_address_lock));
        assertEquals(celsius(stored().getCurrently().getTemperature()), text(lockView(), R.id.tv_temperature_lock));
        // Unlocking removes this lock screen so that the next screen-off starts a fresh one.
        first.get().onUnlocked();

        // Fourteen minutes old it is used as it is; sixteen, it is asked for again.
        WeatherEntity old = stored();
        StandInServer.Place paris = StandInServer.findPlace("Paris");
        // At 14 minutes the stored forecast is reused and at 16 it is fetched again, which puts
        // the age limit between the two.
        old.setUpdatedTime(System.currentTimeMillis() - 14 * 60 * 1000);
        ApplicationModules.getInstance().saveWeatherData(app, paris.lat(), paris.lng(), old);
        screenOff().get().onUnlocked();
        settle();
        assertEquals(1, server.requestCount("forecast"));
        old.setUpdatedTime(System.currentTimeMillis() - 16 * 60 * 1000);
        ApplicationModules.getInstance().saveWeatherData(app, paris.lat(), paris.lng(), old);
        screenOff().get().onUnlocked();
        waitFor("the second request", () -> server.requestCount("forecast") == 2);

        // With no active network the lock screen shows a toast instead of asking, so the count
        // stays at 2.
        shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screenOff();
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(2, server.requestCount("forecast"));
    }

    @Test
    public void swipingTheLayoutOpenUnlocksTowardTheEdgeThePageChooses() {
        arm();
        screenOff();
        SwipeLayout lock = lockView();
        ViewPager pager = lock.findViewById(R.id.viewpager_lock_screen);
        View clock = lock.findViewById(R.id.tv_time_hour_lock);

        // Page 0 opens to the right: the pages fade as it is pulled, and come back when let go early.
        drag(lock, clock, 0.5f, 150, false);
        assertEquals(150, lock.getOffset());
        assertEquals(0.5f, pager.getAlpha(), 0.01f);
        // Cancelling before the layout opens lets it spring back, with offset 0 and full alpha
        // again.
        lock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        assertEquals(0, lock.getOffset());
        assertEquals(1f, pager.getAlpha(), 0.001f);

        // A pull to the left turns to page 1, which opens to the left.
        drag(lock, lock, 0.9f, -300);
        assertEquals(1, pager.getCurrentItem());
        // The page scroll is allowed to finish and the layout is drawn once before checking that
        // the lock is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        lock.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        assertNotNull(lockView());
        // On page 1 the same leftward pull opens the layout and unlocks.
        drag(lock, lock, 0.9f, -300);
        assertNull(lockView());
    }

    @Test
    public void aScreenOffDrawsNothingWithTheSettingOffOrWithoutThePermission() {
        savePlaces("Paris");
        arm();
        // With the setting off, a screen-off starts no LockScreen at all, so screenOff returns
        // null.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        assertNull(screenOff());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Without the overlay permission no window is added. The app instead opens the
        // overlay-permission settings screen and never asks for a forecast.
        ShadowSettings.setCanDrawOverlays(false);
        screenOff();
        assertTrue(windows().isEmpty());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(0, server.requestCount("forecast"));
    }

    @Test
    public void theLockMenusToggleTurnsTheLockOffForGoodAndDoneSendsTheUnlock() {
        ServiceController<ServiceLockScreen> armed = arm();
        screenOff();
        // The settings icon on the lock screen opens a dialog menu, picked up as the latest
        // dialog.
        lockView().findViewById(R.id.iv_setting_lock).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        // The toggle clears KEY_LOCK_SCREEN and asks to stop ServiceLockScreen. Robolectric only
        // records that request, so the test destroys the service itself.
        menu.findViewById(R.id.tg_lock_screen_menu).performClick();
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        armed.destroy();

        // Done closes the menu, removes the lock window and broadcasts the unlock action.
        menu.findViewById(R.id.tvDoneLock).performClick();
        assertFalse(menu.isShowing());
        assertNull(lockView());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.tempoegyptl.zakpro.unlock".equals(intent.getAction())));

        // Turning the preference back on alone is not enough: with the service destroyed, nothing
        // listens for screen-off.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        assertNull(screenOff());
    }

    @Test
    public void dailyNotificationsTurnedOnInTheEveningFirstRingTomorrow() {
        // The device's zone is one where it is now 20:xx, past the 6:00, 12:00 and 18:00 times.
        TimeZone zone = TimeZone.getDefault();
        // Picks a UTC offset that makes the local hour 20. hours ranges from -3 to 20, and values
        // above 14 are moved back a day, so a UTC hour of 2 gives 18, which becomes -6. Every
        // result falls within -9 to 14, a valid ZoneOffset.
        int hours = 20 - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(hours > 14 ? hours - 24 : hours)));
        // The default zone is global to the JVM, so the finally block restores it for the tests
        // that follow.
        try {
            arm();
            screenOff();
            lockView().findViewById(R.id.iv_setting_lock).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tg_notifi_screen_menu).performClick();
            List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
            // One alarm per daily time, three in all.
            assertEquals(3, alarms.size());
            long now = System.currentTimeMillis();
            // Every time of day has already passed locally, so each alarm must fall within the
            // next 24 hours.
            for (ScheduledAlarm alarm : alarms)
                assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime < now + AlarmManager.INTERVAL_DAY);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
