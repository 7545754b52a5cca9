/*
 * Drives the home activity under Robolectric to check several behaviours: how the back button is
 * handled, the exit dialog and its never-show-again checkbox, clearing of the static instance, the
 * pro-version prompt tied to a stored launch counter, ad slots that get no ad, the page buttons,
 * the GPS accuracy warning and the restart after a locale change. The helpers `back` and `press`
 * advance the main looper after each action so that the work those actions post gets to run. State
 * that carries from one launch to the next lives in shared preferences and in static
 * `ForecastMode` fields. Steps within a test therefore depend on the ones before them.
 */
package com.dalvanix.weather.forecast.realtime;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;
import com.utility.SharedPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.dalvanix.weather.forecast.realtime.DrawerTest.drawFrames;
import static com.dalvanix.weather.forecast.realtime.DrawerTest.drawerOpen;
import static com.dalvanix.weather.forecast.realtime.DrawerTest.tapMenu;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.launchMain;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.page;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ExitAndAdsTest extends AppTestCase {

    /**
     * Moves the paused main looper's clock forward by `ms` and runs every task due in that span,
     * including delayed ones. Without it, work that clicks and back presses post would never run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Notes the latest dialog before the press and compares it with the latest one after. An older
     * dialog is then never mistaken for a new one. Returns null when the press showed no new,
     * visible AlertDialog, for example when it popped a fragment, closed the drawer or finished
     * the activity.
     */
    private static AlertDialog back(MainActivity main) {
        Dialog before = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        idle(10);
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /**
     * `button` is a `DialogInterface` button constant. The 10 ms idle lets the click handler's
     * posted work run before the caller asserts.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(10);
    }

    /**
     * Reads the flag that the exit dialog's checkbox writes; it reads false when the flag was
     * never written.
     */
    private boolean neverShowAgain() {
        return app.getSharedPreferences("com.rainforecast.weatherforecast.EXIT_APP_PREF", Context.MODE_PRIVATE)
                .getBoolean("EXIT_APP_SEL", false);
    }

    /**
     * Each back press is handled by the first layer that is open: the detail fragment first, then
     * the drawer, and only then the exit dialog.
     */
    @Test
    public void backPopsTheDetailThenClosesTheDrawerThenAsksBeforeLeaving() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        MainActivity main = launchMain();
        View paris = page(main, 1).getView();
        waitFor("Paris's forecast", () -> !text(paris, R.id.tvTemperature).isEmpty());
        paris.findViewById(R.id.llMoreDay).performClick();
        idle(10);
        // Tapping the more-days row pushes exactly one back-stack entry; the first back press must
        // undo it.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // This back press pops the detail and shows no dialog, and the pager becomes visible
        // again.
        assertNull(back(main));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.getViewPager().getVisibility());

        // With the drawer open, back closes it and still shows no dialog; the drawer's state is
        // checked only after `drawFrames`.
        tapMenu(main);
        assertTrue(drawerOpen());
        assertNull(back(main));
        drawFrames();
        assertFalse(drawerOpen());

        // The third back press finally shows the exit dialog. The shared static `exitAd` view is
        // placed as the first child of the dialog's ad container and stays GONE.
        AlertDialog exit = back(main);
        assertEquals(main.getString(R.string.msg_exit_app), text(exit.getWindow().getDecorView(), R.id.alertTitle));
        ViewGroup adContainer = exit.findViewById(R.id.ll_ads_container_exit);
        assertSame(ForecastMode.exitAd, adContainer.getChildAt(0));
        assertEquals(View.GONE, ForecastMode.exitAd.getVisibility());
        // Cancelling dismisses the dialog, and even 500 ms later the activity has not started
        // finishing.
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(exit.isShowing());
        idle(500);
        assertFalse(main.isFinishing());

        // Confirming does not finish the activity at once; it finishes within the next 150 ms.
        // Leaving this way never sets the never-show-again flag.
        press(back(main), DialogInterface.BUTTON_POSITIVE);
        assertFalse(main.isFinishing());
        idle(150);
        assertTrue(main.isFinishing());
        assertFalse(neverShowAgain());
    }

    /**
     * Each click on the checkbox writes its new state at once, so three clicks leave the flag
     * true. Cancelling still keeps the app open, but the next activity leaves on the first back
     * press.
     */
    @Test
    public void neverShowAgainIsStoredAndThenBackLeavesAtOnce() {
        savePlaces("Paris");
        MainActivity main = launchMain();
        AlertDialog exit = back(main);
        CheckBox never = exit.findViewById(R.id.cb_never_show_again);
        never.performClick();
        assertTrue(neverShowAgain());
        never.performClick();
        assertFalse(neverShowAgain());
        never.performClick();
        press(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());

        // The new activity reads the stored flag: back shows no dialog and finishes straight away.
        MainActivity again = launchMain();
        assertNull(back(again));
        assertTrue(again.isFinishing());
    }

    /**
     * `getInstance` hands out the live activity once it is set up, and null after `destroy`.
     */
    @Test
    public void aDestroyedHomeScreenIsNoLongerHandedOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(controller.get(), MainActivity.getInstance());
        controller.pause().stop().destroy();
        assertNull(MainActivity.getInstance());
    }

    /**
     * Every call launches a new activity, so every call also advances the stored launch counter.
     * Returns the MaterialDialog that the launch showed, or null if it showed none.
     */
    private MaterialDialog launchAndFindPrompt() {
        Dialog before = ShadowDialog.getLatestDialog();
        launchMain();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest instanceof MaterialDialog ? (MaterialDialog) latest : null;
    }

    /**
     * `getNextStartedActivity` removes each intent it returns, so this drains the whole queue. A
     * later call therefore sees only activities started after this one. Returns true if any
     * drained intent opened the pro app's store page.
     */
    private boolean proStoreOpened() {
        boolean opened = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            opened |= "market://details?id=com.example.weatherapp.pro".equals(intent.getDataString());
        return opened;
    }

    /**
     * The prompt's launch counter; it reads 0 when the key is absent.
     */
    private int launchCount() {
        return SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0);
    }

    private boolean promptDisabled() {
        return SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false);
    }

    /**
     * The traced numbers: launches one and two show no prompt, and the third shows it with the
     * counter at 5. From stored counters of 9 and 14, the next launch shows the prompt again.
     */
    @Test
    public void theProPromptShowsOnTheThirdLaunchThenOnEveryFifthCount() {
        savePlaces("Paris");
        assertNull(launchAndFindPrompt());
        assertNull(launchAndFindPrompt());
        MaterialDialog prompt = launchAndFindPrompt();
        assertEquals(app.getString(R.string.lbl_get_pro_version_title), prompt.getContentView().getText().toString());
        assertEquals(5, launchCount());
        // Later: the prompt comes back.
        assertEquals(app.getString(R.string.lbl_later), prompt.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // Pressing Later leaves the prompt enabled. The following launch shows nothing and moves
        // the counter to 6.
        prompt.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(promptDisabled());
        assertNull(launchAndFindPrompt());
        assertEquals(6, launchCount());

        // Starting from a counter of 9, the next launch reaches 10 and shows the prompt. No thanks
        // disables it without opening the store, and later launches stay silent.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 9);
        MaterialDialog noThanks = launchAndFindPrompt();
        assertEquals(app.getString(R.string.lbl_no_thanks), noThanks.getActionButton(DialogAction.NEUTRAL).getText().toString());
        noThanks.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(promptDisabled());
        assertFalse(proStoreOpened());
        assertNull(launchAndFindPrompt());
        assertEquals(10, launchCount());

        // The flag is re-enabled and the counter set to 14 so the prompt appears once more. The
        // positive button both disables the prompt and opens the store.
        SharedPreference.setBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false);
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 14);
        launchAndFindPrompt().getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(promptDisabled());
        assertTrue(proStoreOpened());
    }

    /**
     * Checks that ad slots that got no ad take no room on the page and that the gift icon stays
     * hidden.
     */
    @Test
    public void adsThatFindNoFillLeaveNoAdSpaceAndTheGiftHidden() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        MainActivity main = launchMain();
        View paris = page(main, 1).getView();
        waitFor("Paris's forecast", () -> !text(paris, R.id.tvTemperature).isEmpty());
        // The two-second idle gives every ad request time to finish before any visibility is
        // checked.
        idle(2000);
        for (View ad : new View[]{ForecastMode.bannerAd, ForecastMode.bottomBannerAd, ForecastMode.exitAd})
            assertEquals(View.GONE, ad.getVisibility());
        assertFalse(ForecastMode.giftInterstitial.isLoaded());
        assertEquals(View.GONE, main.findViewById(R.id.iv_gift_home).getVisibility());

        // `measure(0, 0)` passes an UNSPECIFIED spec for both dimensions, so a measured height of
        // 0 means the container adds no space.
        ViewGroup bottom = paris.findViewById(R.id.ll_AdView_Botton);
        bottom.measure(0, 0);
        assertEquals(0, bottom.getMeasuredHeight());
        // Page 2 is the ad page when Paris is the only saved place. Each of its slots passes if it
        // is either GONE or measures 0 high.
        main.getViewPager().setCurrentItem(2);
        View adPage = page(main, 2).getView();
        for (int slot : new int[]{R.id.ll_native_home_page, R.id.ll_ads_two}) {
            View container = adPage.findViewById(slot);
            container.measure(0, 0);
            assertTrue(container.getVisibility() == View.GONE || container.getMeasuredHeight() == 0);
        }
    }

    /**
     * Rate button, GPS warning and locale change are checked in one flow, so the later steps run
     * on the state the earlier ones left.
     */
    @Test
    public void pageButtonsGpsWarningAndALocaleChange() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        MainActivity main = launchMain();
        // The rate button opens this app's store page.
        page(main, 1).getView().findViewById(R.id.iv_rate_home).performClick();
        assertEquals("market://details?id=com.example.weatherapp", shadowOf(app).getNextStartedActivity().getDataString());

        // Location is on but not in high accuracy: the warning offers the location settings.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_SENSORS_ONLY);
        // The activity is built directly rather than through `launchMain` so that its controller
        // is kept. That controller is needed later for the activity-for-result check and for
        // `recreate`.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(2000);
        MaterialDialog warning = null;
        // Keeps the last MaterialDialog shown, which is expected to be the accuracy warning.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof MaterialDialog)
                warning = (MaterialDialog) dialog;
        assertEquals(app.getString(R.string.lbl_alert_gps_low_accuracy_mode), warning.getContentView().getText().toString());
        warning.getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button opens the location source settings with `startActivityForResult`
        // from this activity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(controller.get()).getNextStartedActivityForResult().intent.getAction());

        // The broadcast is sent and idled before `recreate` so the receiver can react first.
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        idle(10);
        MainActivity before = controller.get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // After the locale change, the recreated activity starts a new MainActivity that clears
        // the task, and then finishes itself.
        controller.recreate();
        assertNotSame(before, controller.get());
        Intent relaunch = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(controller.get().isFinishing());
    }
}
