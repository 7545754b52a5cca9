/*
 * Drives MainActivity and the location services under Robolectric to check how the current
 * location is found and named. There are three sources: the IP lookup on a first start, a GPS fix
 * that is reverse-geocoded by the server or by the device Geocoder, and coordinates already kept
 * in PlaceStore. The helpers play Android's part in a fixed order: answerPermissionRequest replies
 * to the activity's permission request, runStarted runs the service the app queued, and feedFix
 * pushes one fix through the LocationManager shadow and then runs FetchAddressIntentService.
 * Results are read back as the current address from ApplicationModules, and the server's per-path
 * request counts show which lookup ran.
 */
package com.dalvanix.weather.forecast.realtime;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dalvanix.weather.forecast.realtime.database.ApplicationModules;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.FamousCity;
import com.dalvanix.weather.forecast.realtime.models.GeoPlace;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.service.FetchAddressIntentService;
import com.dalvanix.weather.forecast.realtime.service.LocationService;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CurrentLocationTest extends AppTestCase {

    /**
     * Fine and coarse location are granted together and echoed together in the permission result,
     * so the app sees both with the same answer.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** The settings the first-run screen leaves: current location on. */
    private void currentLocationOn() {
        rememberSettings(false, true, false);
        // Stored as a boolean preference of its own, in addition to whatever rememberSettings
        // writes.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    /** A current location found on an earlier run, so the start asks nothing. */
    private void storeCurrentLocation(String place) {
        StandInServer.Place p = StandInServer.findPlace(place);
        // Name and country are joined with a comma and no space, which is the form the title then
        // shows, e.g. "Paris,France" in the location-button test.
        Address address = new Address(p.name() + "," + p.country(), false);
        // Fully qualified because the imported Location is android.location.Location, the GPS fix
        // type.
        address.setGeometry(new Geometry(new com.dalvanix.weather.forecast.realtime.models.location.Location(p.lat(), p.lng())));
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
    }

    private String currentName() {
        Address address = ApplicationModules.getCurrentAddress(app);
        // Null when no current address is stored; the failed-lookup test and the geocoder loop
        // both depend on that null.
        return address == null ? null : address.getFormatted_address();
    }

    private static String title(MainActivity main) {
        return HomeScreenTest.text(main.getWindow().getDecorView(), R.id.tvTitle);
    }

    /** The "detecting" progress was shown, and no progress is left on screen. */
    private void assertProgressShownAndGone() {
        boolean shown = false;
        // Scans every dialog shown in the test rather than the latest one, because later dialogs
        // can appear after the progress. Only progress dialogs whose message is the detecting text
        // count, and each of them must be dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && app.getString(R.string.alert_detecting_data)
                    .equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                shown = true;
                assertFalse(dialog.isShowing());
            }
        }
        assertTrue(shown);
    }

    /** Android answers the app's pending location permission request (1004). */
    private void answerPermissionRequest(MainActivity main, boolean granted) {
        // Confirms the pending request used code 1004 before replying, so the answer cannot go to
        // a different request.
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        int answer = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // The grant is also recorded on the application shadow, so later permission checks pass;
        // the result intent alone only reaches the activity's result callback.
        if (granted)
            shadowOf(app).grantPermissions(LOCATION);
        // Robolectric models requestPermissions as an activity started for result, so the reply
        // goes back through receiveResult. It carries the permission names and results extras,
        // with one identical answer per permission.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", LOCATION)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{answer, answer}));
    }

    /** Runs the last service of this class the app started, as Android would. */
    private void runStarted(Class<? extends Service> type) {
        Intent found = null;
        // Drains the whole started-service queue and keeps the last matching intent, so services
        // of other types are consumed too and earlier starts of this one are ignored.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
            if (intent.getComponent().getClassName().equals(type.getName()))
                found = intent;
        assertTrue(type.getSimpleName() + " started", found != null);
        // Builds the service from that intent and calls create and then onStartCommand with flags
        // 0 and start id 1, as the system would.
        Robolectric.buildService(type, found).create().startCommand(0, 1);
    }

    /** The device's location service reports one GPS fix, and the address service runs on it. */
    private void feedFix(double lat, double lng) {
        // The first idle lets the started service register for updates before the fix is
        // simulated; the second runs the listener callbacks, which must start
        // FetchAddressIntentService for runStarted to find it.
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        runStarted(FetchAddressIntentService.class);
    }

    private void setGps(boolean on) {
        // Turning GPS off is what makes a granted permission lead to the GPS settings dialog in
        // the fallback test.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void aFirstStartShowsTheWeatherOfTheIpLocationUnderItsName() {
        currentLocationOn();
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission request is left unanswered, so the location on this first start can only
        // come from the IP lookup.
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        waitFor("the IP location's page", () -> main.getViewPager().getAdapter() != null && "Paris,France".equals(title(main)));
        assertProgressShownAndGone();
        StandInServer.Place paris = StandInServer.findPlace("Paris");
        Address current = ApplicationModules.getCurrentAddress(app);
        // The stored coordinates must match the server's Paris to within 1e-9 degrees, not just
        // its name.
        assertEquals(paris.lat(), current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(paris.lng(), current.getGeometry().getLocation().getLng(), 1e-9);
        // The pager must open on item 1, the page showing the current location.
        assertEquals(1, main.getViewPager().getCurrentItem());
        View page = HomeScreenTest.page(main, 1).getView();
        waitFor("its forecast", () -> !HomeScreenTest.text(page, R.id.tvTemperature).isEmpty());
        // The forecast is cached under exactly the IP location's coordinates.
        assertTrue(ApplicationModules.getInstance().getWeatherData(app, paris.lat(), paris.lng()) != null);
        List<FamousCity> cities = PlaceStore.getCountryCities(app);
        assertFalse(cities.isEmpty());
        // Every famous city kept for the country list belongs to the IP location's country.
        for (FamousCity city : cities)
            assertEquals("France", city.country);
    }

    @Test
    public void theLocationButtonNamesTheDevicesFixByReverseGeocoding() {
        currentLocationOn();
        storeCurrentLocation("Paris");
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        MainActivity main = HomeScreenTest.launchMain();
        assertEquals("Paris,France", title(main));
        // Drops the services started by the launch, so the LocationService found next must have
        // been started by the button.
        shadowOf(app).clearStartedServices();

        main.findViewById(R.id.ivLocation).performClick();
        runStarted(LocationService.class);
        // A fix near Parma; the title it gets is the server's region-and-country name.
        feedFix(44.80151, 10.32792);
        waitFor("the fix's page", () -> "Emilia-Romagna, Italy".equals(title(main)));
        assertProgressShownAndGone();
        // One geocode request and no IP request: the button uses the device fix, never the IP.
        assertEquals(1, server.requestCount("geocode"));
        assertEquals(0, server.requestCount("ip"));
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals(44.80151, current.getGeometry().getLocation().getLat(), 1e-9);
        // PlaceStore keys places by coordinates as four-decimal strings: 44.80151 becomes
        // "44.8015" and 10.32792 becomes "10.3279".
        GeoPlace cached = PlaceStore.getPlace(app, "44.8015", "10.3279");
        assertEquals("Emilia-Romagna, Italy", cached.short_address_name);
    }

    @Test
    public void aFixAtCachedRoundedCoordinatesIsNamedFromThePlaceStore() {
        GeoPlace place = new GeoPlace();
        place.latitude = "30.0444";
        place.longitude = "31.2357";
        place.short_address_name = "Cairo Governorate, Egypt";
        place.full_address_name = "Downtown, Cairo, Cairo Governorate, Egypt";
        // This entry is saved under "30.0444" and "31.2357". The later fix 31.235698 reaches that
        // longitude only by rounding, since truncation would give "31.2356".
        PlaceStore.savePlace(app, place);
        shadowOf(app).grantPermissions(LOCATION);

        // Starts LocationService directly, without MainActivity or any permission dialog.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        feedFix(30.044412, 31.235698);
        waitFor("the address", () -> currentName() != null);
        assertEquals("Cairo Governorate, Egypt", currentName());
        assertEquals(30.044412, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLat(), 1e-9);
        // Settles pending work before counting, so a late geocode request could not slip past the
        // check.
        settle();
        assertEquals(0, server.requestCount("geocode"));
    }

    /** The device's geocoder, answering every fix with the address a test gives. */
    @Implements(Geocoder.class)
    public static class GivenAddressGeocoder {
        /**
         * Static so each test can set it before a fix arrives. List.of rejects null, so it must be
         * set before any fix reaches this shadow.
         */
        static android.location.Address found;

        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return List.of(found);
        }
    }

    @Test
    @Config(shadows = GivenAddressGeocoder.class)
    public void aFixIsNamedByTheGeocodersOneOrTwoAddressLines() {
        shadowOf(app).grantPermissions(LOCATION);
        // Two cases: one address line, used as it is, and two lines, which must be joined with ",
        // ".
        for (String[] lines : new String[][]{{"Via Roma 1, 43121 Parma PR, Italy"}, {"43121 Parma PR", "Italy"}}) {
            GivenAddressGeocoder.found = new android.location.Address(java.util.Locale.ITALY);
            for (int i = 0; i < lines.length; i++)
                GivenAddressGeocoder.found.setAddressLine(i, lines[i]);
            // Clears the stored address each round, so waiting for a non-null name cannot pass on
            // the previous round's result.
            PreferenceHelper.saveObjectSPR(null, "KEY_OBJECT_ADDRESS", app);
            Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
            feedFix(44.80151, 10.32792);
            waitFor("the address", () -> currentName() != null);
            assertEquals(String.join(", ", lines), currentName());
        }
        // Neither round asked the server, because the device geocoder named both fixes.
        assertEquals(0, server.requestCount("geocode"));
    }

    @Test
    public void anIpReplyWithoutACountryStillClosesTheProgress() {
        currentLocationOn();
        // Only create runs, which is enough for the detecting progress to be the latest dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Calls onSuccess directly with a reply that has an ip but no country; the progress must
        // still close.
        main.onSuccess(RequestType.CURRENT_LOCATION_IP, "{\"ip\":\"127.0.0.1\"}", "ip");
        assertFalse(progress.isShowing());
    }

    @Test
    public void aFailedIpLookupShowsItsMessageAndTheSavedPlaces() {
        // The server no longer knows this IP, so the lookup fails with the message checked below.
        server.forgetIp("127.0.0.1");
        currentLocationOn();
        savePlaces("Cairo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the failure", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No location known for 127.0.0.1", ShadowToast.getTextOfLatestToast());
        assertProgressShownAndGone();
        // The pager still shows its pages and the saved Cairo title, while no current address is
        // stored.
        assertEquals(4, main.getViewPager().getAdapter().getCount());
        assertEquals("Cairo, Egypt", title(main));
        assertNull(ApplicationModules.getCurrentAddress(app));
    }

    @Test
    public void aRefusedPermissionAndACancelledGpsDialogFallBackToTheIpLookup() {
        currentLocationOn();
        storeCurrentLocation("Cairo");
        savePlaces("Berlin");
        server.locateIp("127.0.0.1", "Rome");
        MainActivity main = HomeScreenTest.launchMain();
        // A refused permission falls back to the IP lookup, which replaces the stored Cairo with
        // Rome.
        answerPermissionRequest(main, false);
        waitFor("the IP location", () -> "Rome,Italy".equals(currentName()));

        storeCurrentLocation("Cairo"); // so the second lookup shows again
        setGps(false);
        // Leaves item 1, so the later check that the pager is back on item 1 shows the fallback
        // moved it.
        main.getViewPager().setCurrentItem(2);
        main.findViewById(R.id.ivLocation).performClick();
        answerPermissionRequest(main, true);
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.msg_gps_settings), HomeScreenTest.text(gps.getWindow().getDecorView(), android.R.id.message));
        // Cancelling the GPS dialog must also fall back to the IP lookup, the second of the two IP
        // requests counted below.
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor("the IP location", () -> "Rome,Italy".equals(currentName()) && "Rome,Italy".equals(title(main)));
        assertEquals(2, server.requestCount("ip"));
        assertEquals(1, main.getViewPager().getCurrentItem());
        // LocationService was started on neither path.
        for (Intent service : shadowOf(app).getAllStartedServices())
            assertNotEquals(LocationService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void whenTheNetworkReturnsTheMissingCurrentLocationIsLookedUp() {
        currentLocationOn();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is kept so it can be restored after the offline launch.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = HomeScreenTest.launchMain();
        // Settled while offline, no IP request was made.
        settle();
        assertEquals(0, server.requestCount("ip"));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The connectivity broadcast is what makes the activity retry the missing current
        // location.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the IP location's page", () -> "Paris,France".equals(title(main)));
    }
}
