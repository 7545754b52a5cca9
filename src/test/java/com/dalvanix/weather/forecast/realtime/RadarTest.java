/*
 * Drives the radar screen under Robolectric through its full round trip. A home page starts the
 * screen for a result, and the test builds the activity from that same intent. It then reads the
 * map from the WebView's last loaded URL and clicks the arrows, type menu, legend and drawer
 * entries. Finally it hands the finishing result back to the home activity and checks which page
 * is shown. Every build or click is followed by idling the main looper, so posted work has run
 * before anything is asserted.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.activities.MyLocationActivity;
import com.dalvanix.weather.forecast.realtime.activities.radar.RadarActivity;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeProvider;
import com.dalvanix.weather.forecast.realtime.util.radar.RadarTypeUtils;
import com.dalvanix.weather.forecast.realtime.weather.ForecastMode;
import com.tempoegyptl.zakpro.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.page;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarTest extends AppTestCase {
    /**
     * Address id of the first saved place, in the "lat,lng" form that the ADDRESS_ID extra carries
     * and that the map URL splits into its lat and lng parameters.
     */
    private static final String PARIS = "48.8566,2.3522";

    /** Opens the radar as the home page's radar button does; returns the started intent. */
    private static ShadowActivity.IntentForResult openFromHome(MainActivity main) {
        // Pending main-looper work is flushed first, so the pager's current page already has a
        // view when the button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        page(main, main.getViewPager().getCurrentItem()).getView().findViewById(R.id.btn_radar_address).performClick();
        // The button must start the radar for a result with request code 888. The returned intent
        // is later passed to receiveResult so the home activity can match its request.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RadarActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(888, started.requestCode);
        return started;
    }

    private static RadarActivity radar(Intent intent) {
        // setup() runs create, start and resume. The idle that follows lets the posted map load
        // happen, so map() sees its URL.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return radar;
    }

    /**
     * Builds the screen directly, with no home page behind it, for the place with the given
     * address id.
     */
    private RadarActivity radar(String addressId) {
        return radar(new Intent(app, RadarActivity.class).putExtra("ADDRESS_ID", addressId));
    }

    private static String map(RadarActivity radar) {
        // Only loadUrl calls are seen here. Offline HTML content is read with
        // getLastLoadDataWithBaseURL instead.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    private static View laidOut(RadarActivity radar, int id) {
        View view = radar.findViewById(id);
        // Robolectric does not lay views out by itself. An exact 1000 px width, with an
        // unspecified height, followed by a 1000 by 2000 layout makes the RecyclerViews create
        // their rows, so row() finds them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        view.layout(0, 0, 1000, 2000);
        return view;
    }

    private static ViewGroup row(View list, int position) {
        // Attached children match adapter positions only while nothing has scrolled, which holds
        // for a list that has just been laid out from its top.
        return (ViewGroup) ((RecyclerView) list).getChildAt(position);
    }

    private static Intent result(Activity activity) {
        // Fails unless the screen is finishing with RESULT_OK, then returns the data intent it
        // handed back.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @After
    public void clearRadarState() {
        // These statics outlive each activity. Left set, they would change the map size and the
        // offline branch used by later tests.
        RadarTypeUtils.mapWidth = 0;
        RadarTypeUtils.mapHeight = 0;
        RadarTypeProvider.offlineMode = false;
    }

    private void goOffline() {
        // A null active network is what the screen's connectivity check reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void theHomePageOpensItsPlacesRadarAndBackScrollsHomeToThePlaceShown() throws Exception {
        rememberSettings(false, true, false);
        savePlaces("Paris", "Cairo");
        MainActivity main = HomeScreenTest.launchMain();
        ShadowActivity.IntentForResult started = openFromHome(main);
        assertEquals(PARIS, started.intent.getStringExtra("ADDRESS_ID"));

        RadarActivity radar = radar(started.intent);
        assertEquals("Paris, France", text(radar.getWindow().getDecorView(), R.id.tv_address_radar));
        assertEquals("Rain", text(radar.getWindow().getDecorView(), R.id.tv_type_radar));
        String url = map(radar);
        // The width of 320 is the screen width in dp under Robolectric's default configuration.
        // The height is left open here because it depends on the bars, which another test checks.
        assertTrue(url, url.startsWith(app.getString(R.string.server_url) + "radar?lat=48.8566&lng=2.3522&type=RAIN&width=320&height="));
        assertTrue(url, url.endsWith("&temperature=C&distance=km"));
        // Opens the built URL against the configured server, so the test checks that the map
        // request is actually answered, not just that it is well formed.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();

        // With two places, next moves from Paris to Cairo. Two previous clicks go Cairo to Paris
        // and back to Cairo, which shows the arrows wrap around.
        radar.findViewById(R.id.iv_next_radar).performClick();
        assertEquals("Cairo, Egypt", text(radar.getWindow().getDecorView(), R.id.tv_address_radar));
        assertTrue(map(radar), map(radar).contains("lat=30.0444&lng=31.2357&type=RAIN"));
        radar.findViewById(R.id.iv_previous_radar).performClick();
        radar.findViewById(R.id.iv_previous_radar).performClick();
        assertEquals("Cairo, Egypt", text(radar.getWindow().getDecorView(), R.id.tv_address_radar));

        // Back returns the last place shown. The list-changed extra is absent because no places
        // were edited.
        radar.onBackPressed();
        Intent back = result(radar);
        assertEquals("Cairo, Egypt", back.getStringExtra("ADDRESS_NAME"));
        assertFalse(back.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, back);
        // Cairo's page sits at index 2 of the home pager; Paris is at index 1, as the last test
        // shows.
        assertEquals(2, main.getViewPager().getCurrentItem());
    }

    @Test
    public void choosingARadarTypeStoresItRetitlesAndReloadsAndOfflineOnlyToasts() {
        savePlaces("Paris");
        RadarActivity radar = radar(PARIS);
        // With a single saved place both arrows are hidden.
        assertEquals(View.GONE, radar.findViewById(R.id.iv_next_radar).getVisibility());
        assertEquals(View.GONE, radar.findViewById(R.id.iv_previous_radar).getVisibility());

        radar.findViewById(R.id.btn_drop_menu_radar).performClick();
        View menu = laidOut(radar, R.id.fr_drop_menu_radar).findViewById(R.id.rv_drop_menu);
        // Six radar types, laid out two per grid row.
        assertEquals(6, ((RecyclerView) menu).getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) ((RecyclerView) menu).getLayoutManager()).getSpanCount());
        // Nothing stored yet: the first type is stored and highlighted.
        assertEquals("RAIN", PreferenceHelper.getRadarType(app));
        // The selected type's text is black and every other row's text is white.
        assertEquals(app.getColor(R.color.black), ((TextView) row(menu, 0).getChildAt(1)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), ((TextView) row(menu, 1).getChildAt(1)).getCurrentTextColor());

        assertEquals("Wind", ((TextView) row(menu, 1).getChildAt(1)).getText().toString());
        // Choosing a type stores it, retitles the screen, reloads the map, closes the menu and
        // shows the legend again.
        row(menu, 1).performClick();
        assertEquals("WIND", PreferenceHelper.getRadarType(app));
        assertEquals("Wind", text(radar.getWindow().getDecorView(), R.id.tv_type_radar));
        assertTrue(map(radar), map(radar).contains("type=WIND"));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.fr_temperature_radar).getVisibility());

        // A new radar screen starts with the stored type, highlighted in its menu.
        RadarActivity again = radar(PARIS);
        assertEquals("Wind", text(again.getWindow().getDecorView(), R.id.tv_type_radar));
        assertTrue(map(again), map(again).contains("type=WIND"));
        again.findViewById(R.id.btn_drop_menu_radar).performClick();
        menu = laidOut(again, R.id.fr_drop_menu_radar).findViewById(R.id.rv_drop_menu);
        assertEquals(app.getColor(R.color.black), ((TextView) row(menu, 1).getChildAt(1)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.white), ((TextView) row(menu, 0).getChildAt(1)).getCurrentTextColor());

        // Offline a type, opening the menu or the forecast button changes nothing but shows the toast.
        goOffline();
        String before = map(again);
        // Offline, the tap on a third type leaves the stored type at WIND.
        row(menu, 2).performClick();
        assertEquals("WIND", PreferenceHelper.getRadarType(app));
        // The first tap only closes the menu left open above. The second tap, an attempt to open
        // it, is refused offline.
        again.findViewById(R.id.btn_drop_menu_radar).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        again.findViewById(R.id.btn_drop_menu_radar).performClick();
        assertEquals(View.GONE, again.findViewById(R.id.fr_drop_menu_radar).getVisibility());
        again.findViewById(R.id.iv_switch_weather).performClick();
        assertFalse(again.isFinishing());
        // Four taps give three toasts: the type, the refused opening and the forecast button.
        // Closing the menu does not toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // The map has not reloaded.
        assertEquals(before, map(again));
    }

    @Test
    public void theLegendShowsTheBandsInTheSettingsUnitAndFolds() {
        savePlaces("Paris");
        // Runs once in Celsius and once in Fahrenheit.
        for (boolean fahrenheit : new boolean[]{false, true}) {
            rememberSettings(fahrenheit, true, false);
            // A new screen is built each time, so the legend reads the unit that is current when
            // it is built.
            View legend = laidOut(radar(PARIS), R.id.fr_temperature_radar);
            assertEquals(fahrenheit ? "° F" : "° C", text(legend, R.id.tv_type_temperate_radar));
            View first = row(legend.findViewById(R.id.rv_temperature_radar), 0);
            assertEquals("-40", text(first, R.id.tv_temperature_chart_left));
            // -40 reads the same in both scales. -35 °F and -37 °C are the same bound rounded,
            // since (-35 - 32) × 5 / 9 ≈ -37.2.
            assertEquals(fahrenheit ? "-35" : "-37", text(first, R.id.tv_temperature_chart_right));
        }
        RadarActivity radar = radar(PARIS);
        View legend = radar.findViewById(R.id.fr_temperature_radar);
        // The fold button toggles the chart between INVISIBLE, which keeps its space, and VISIBLE.
        legend.findViewById(R.id.btn_menu_chart_radar).performClick();
        assertEquals(View.INVISIBLE, legend.findViewById(R.id.view_temperature_radar).getVisibility());
        legend.findViewById(R.id.btn_menu_chart_radar).performClick();
        assertEquals(View.VISIBLE, legend.findViewById(R.id.view_temperature_radar).getVisibility());

        // A temperature unit change reloads the temperature map only.
        PreferenceHelper.setRadarType(app, "TEMPERATURE");
        // The reload button picks up the type stored directly in preferences.
        radar.findViewById(R.id.btn_radar_reload).performClick();
        assertTrue(map(radar), map(radar).contains("type=TEMPERATURE&"));
        // This switches from Fahrenheit and km to Celsius and mi. The first argument is the
        // temperature unit and the second is the distance unit.
        rememberSettings(false, false, false);
        ForecastMode.distanceUnitChange.notifyChanged();
        // After the distance notification the URL still carries F and km from the reload above, so
        // a distance change did not reload the map.
        assertTrue(map(radar), map(radar).endsWith("temperature=F&distance=km"));
        ForecastMode.temperatureUnitChange.notifyChanged();
        // The temperature notification reloads, and the new URL picks up both current units.
        assertTrue(map(radar), map(radar).endsWith("temperature=C&distance=mi"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theMapIsTheScreenInDpLessTheBarTheStatusBarAndALoadedBanner() {
        savePlaces("Paris");
        RadarActivity radar = radar(PARIS);
        // 1920 px less 56 dp (168 px) and the 24 dp status bar (72 px) is 1680 px, 560 dp.
        assertTrue(map(radar), map(radar).contains("&width=360&height=560&"));
        // The banner is a static on ForecastMode. Firing its listener by hand stands for a loaded
        // ad, which takes 50 dp from the map height (560 to 510).
        ForecastMode.bannerAdView.getAdListener().onAdLoaded();
        assertTrue(map(radar), map(radar).contains("&width=360&height=510&"));

        // In offline mode the screen loads inline HTML that carries the type title and the
        // coordinates instead of a URL. It also hides the legend and keeps the forecast button
        // shown.
        RadarTypeProvider.offlineMode = true;
        radar = radar(PARIS);
        WebView web = radar.findViewById(R.id.web_view_radar);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<h1>Rain</h1><p>48.8566, 2.3522</p>"));
        assertEquals(View.GONE, radar.findViewById(R.id.fr_temperature_radar).getVisibility());
        assertEquals(View.VISIBLE, radar.findViewById(R.id.fab_weather_forecast).getVisibility());
    }

    @Test
    public void aPlaceChosenOnThePlacesScreenIsShownAndTheDrawerLeadsHome() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        MainActivity main = HomeScreenTest.launchMain();
        ShadowActivity.IntentForResult started = openFromHome(main);
        RadarActivity radar = radar(started.intent);
        // Both the location entry and the address text open the places screen with request code
        // 110.
        radar.findViewById(R.id.llLocation).performClick();
        ShadowActivity.IntentForResult places = shadowOf(radar).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), places.intent.getComponent().getClassName());
        assertEquals(110, places.requestCode);
        radar.findViewById(R.id.tv_address_radar).performClick();
        assertEquals(110, shadowOf(radar).getNextStartedActivityForResult().requestCode);

        // Cairo is saved before the result arrives, as the places screen would have done. The
        // result's list-changed flag makes the radar reload its list and show the formatted
        // address it was given.
        savePlaces("Cairo");
        shadowOf(radar).receiveResult(places.intent, Activity.RESULT_OK, new Intent()
                .putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED")
                .putExtra("KEY_FORMATTED_ADDRESS", "Cairo, Egypt"));
        assertEquals("Cairo, Egypt", text(radar.getWindow().getDecorView(), R.id.tv_address_radar));
        assertTrue(map(radar), map(radar).contains("lat=30.0444&lng=31.2357"));
        // Two places now, so the next arrow reappears.
        assertEquals(View.VISIBLE, radar.findViewById(R.id.iv_next_radar).getVisibility());

        radar.findViewById(R.id.iv_switch_weather).performClick();
        Intent back = result(radar);
        assertEquals("Cairo, Egypt", back.getStringExtra("ADDRESS_NAME"));
        // The list-changed flag is passed on to the home screen. The home screen rebuilds its
        // pager to five pages and moves to Cairo's page.
        assertTrue(back.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, back);
        assertEquals(5, main.getViewPager().getAdapter().getCount());
        assertEquals(2, main.getViewPager().getCurrentItem());

        // The drawer's home entry returns the home screen's first place.
        started = openFromHome(main);
        // The home page now showing is Cairo's, so the radar opens for Cairo.
        assertEquals("30.0444,31.2357", started.intent.getStringExtra("ADDRESS_ID"));
        radar = radar(started.intent);
        // The drawer's home entry returns Paris, the first place, whatever place the radar is
        // showing, and the home screen moves to page 1.
        radar.findViewById(R.id.llHome).performClick();
        back = result(radar);
        assertEquals("Paris, France", back.getStringExtra("ADDRESS_NAME"));
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, back);
        assertEquals(1, main.getViewPager().getCurrentItem());
    }
}
