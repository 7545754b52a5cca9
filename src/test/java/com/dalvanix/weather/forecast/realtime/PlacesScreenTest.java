/*
 * Tests MyLocationActivity, the places screen that the home screen, its drawer and the radar
 * screen open with request code 110, and how its result reshapes the home pager and the widgets.
 * The helpers act for the system. placesOpenedBy builds the requested activity from the recorded
 * intent, returnTo hands its result back to the opener, and rows lays out the RecyclerView so its
 * rows exist. Saved places live in Preference's address list. Searches list bundled cities at once
 * and the geocode server's places when they arrive. The pager counts the tests expect are the
 * place count plus three, with the nth saved place (counting from 0) at index n + 1. For example,
 * Cairo and Parma give 5 pages, with Parma at 2.
 */
package com.dalvanix.weather.forecast.realtime;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvanix.weather.forecast.realtime.activities.MyLocationActivity;
import com.dalvanix.weather.forecast.realtime.activities.radar.RadarActivity;
import com.dalvanix.weather.forecast.realtime.adapters.AddressPagerAdapter;
import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.database.PreferenceHelper;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.dalvanix.weather.forecast.realtime.util.WeatherUtils;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetProviderTrans;
import com.dalvanix.weather.forecast.realtime.widgets.WidgetStateStore;
import com.tempoegyptl.zakpro.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.launchMain;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.page;
import static com.dalvanix.weather.forecast.realtime.HomeScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlacesScreenTest extends AppTestCase {

    /** The places screen the activity asked for (request 110), started as Android would. */
    private static MyLocationActivity placesOpenedBy(Activity from) {
        // This consumes the opener's next startActivityForResult call, so each opening can be
        // checked only once. setup() then runs the activity's lifecycle up to resumed.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(110, started.requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
    }

    /** Hands the finished places screen's result back to the activity that opened it. */
    private static void returnTo(Activity from, MyLocationActivity places) {
        // The result is only complete once the places screen has finished. It is passed back with
        // the places screen's own intent, as the one that was started.
        assertTrue(places.isFinishing());
        ShadowActivity shadow = shadowOf(places);
        shadowOf(from).receiveResult(places.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    private static List<View> rows(MyLocationActivity places) {
        // Pending adapter updates are run and the list is laid out at 1000×2000, since a
        // RecyclerView only creates child rows during layout. A large size lets every saved place
        // have a row.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    private static List<String> rowNames(MyLocationActivity places) {
        List<String> names = new ArrayList<>();
        for (View row : rows(places))
            names.add(text(row, R.id.tvInfoLocation));
        return names;
    }

    private static List<String> results(MyLocationActivity places) {
        ListView list = places.findViewById(R.id.lv_search_location);
        List<String> names = new ArrayList<>();
        // A hidden results list counts as empty even if its adapter still holds items, which is
        // how cleared searches are checked.
        if (list.getVisibility() == View.VISIBLE)
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                names.add(((Address) list.getAdapter().getItem(i)).getFormatted_address());
        return names;
    }

    private static void search(MyLocationActivity places, String text) {
        ((EditText) places.findViewById(R.id.et_search_location)).setText(text);
    }

    private static void choose(MyLocationActivity places, String result) {
        ListView list = places.findViewById(R.id.lv_search_location);
        // The row is built through the adapter and its own click listener fires. A name not in the
        // results gives index -1 and fails.
        list.getAdapter().getView(results(places).indexOf(result), null, list).performClick();
    }

    private void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirms the dialog is the delete confirmation before answering it.
        assertEquals(app.getString(R.string.dialog_msg_delete_address),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    private List<String> saved() {
        List<String> names = new ArrayList<>();
        for (Address address : Preference.getAddressList(app))
            names.add(address.getFormatted_address());
        return names;
    }

    private static String placeId(String name) {
        StandInServer.Place place = StandInServer.findPlace(name);
        // Widgets record their place as this formatted latitude and longitude.
        return WeatherUtils.formatLatLng(place.lat(), place.lng());
    }

    private static String title(MainActivity main) {
        // The toolbar title is read from the decor view, the whole window, rather than from one
        // fragment.
        return text(main.getWindow().getDecorView(), R.id.tvTitle);
    }

    @Test
    public void aPlaceFoundByNameIsAddedAndTheHomeScreenScrollsToItsForecast() {
        rememberSettings(false, true, false);
        savePlaces("Cairo");
        MainActivity main = launchMain();
        main.findViewById(R.id.llTitleToolbar).performClick();
        MyLocationActivity places = placesOpenedBy(main);
        assertEquals(Arrays.asList("Cairo, Egypt"), rowNames(places));

        search(places, "Par");
        // The bundled city comes at once, the geocoding service's places when it answers.
        assertEquals(Arrays.asList("Paris, France"), results(places));
        waitFor("the service's places", () -> results(places).size() == 3);
        assertEquals(Arrays.asList("Paris, France", "Paris, Île-de-France, France", "Parma, Emilia-Romagna, Italy"),
                results(places));
        choose(places, "Parma, Emilia-Romagna, Italy");

        // The chosen place is appended after the existing one, and the result both flags the
        // change and names it, so the home screen scrolls to it.
        assertEquals(Arrays.asList("Cairo, Egypt", "Parma, Emilia-Romagna, Italy"), saved());
        assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
        Intent result = shadowOf(places).getResultIntent();
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertEquals("Parma, Emilia-Romagna, Italy", result.getStringExtra("KEY_FORMATTED_ADDRESS"));
        returnTo(main, places);

        // Two places give 5 pages, and the new one is at index 2.
        assertEquals(5, main.getViewPager().getAdapter().getCount());
        assertEquals(2, main.getViewPager().getCurrentItem());
        waitFor("Parma's forecast", () -> page(main, 2).getView() != null
                && !text(page(main, 2).getView(), R.id.tvTemperature).isEmpty());
        assertEquals("Parma, Emilia-Romagna, Italy", title(main));
    }

    @Test
    public void aPlaceAddedBeforeTheCurrentLocationIsFoundIsShownAndScrolledTo() {
        // The IP lookup for this address is made to fail, so the current location can't be found.
        server.forgetIp("127.0.0.1");
        rememberSettings(false, true, false);
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        MainActivity main = launchMain();
        waitFor("the failed IP lookup", () -> ShadowToast.getTextOfLatestToast() != null);
        main.findViewById(R.id.iv_add_location).performClick();
        MyLocationActivity places = placesOpenedBy(main);
        search(places, "Par");
        waitFor("the service's places", () -> results(places).size() == 3);
        choose(places, "Paris, Île-de-France, France");
        returnTo(main, places);

        // Just after the result comes back, the current location still has a slot, so the pager
        // shows 5 pages.
        assertEquals(5, main.getViewPager().getAdapter().getCount());
        assertEquals(2, main.getViewPager().getCurrentItem());
        // The lookup is asked again; when it fails too, the pager holds the saved place alone.
        waitFor("Paris's forecast", () -> main.getViewPager().getAdapter().getCount() == 4
                && page(main, 1).getView() != null && !text(page(main, 1).getView(), R.id.tvTemperature).isEmpty());
        // One lookup at launch and one repeated after the place was added, both failing.
        assertEquals(2, server.requestCount("ip"));
        assertEquals(1, main.getViewPager().getCurrentItem());
        assertEquals("Paris, Île-de-France, France", title(main));
    }

    @Test
    public void deletingOnePlaceAndThenTwoSelectedRemovesThemFromTheScreenTheStoreThePagerAndTheWidgets() {
        rememberSettings(false, true, false);
        savePlaces("Paris", "Cairo", "Tokyo", "Sydney");
        // A new widget starts on the first saved place, Paris.
        int widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        assertEquals(placeId("Paris"), WidgetStateStore.getWidgetAddress(app, widget));
        MainActivity main = launchMain();
        MainActivity.drawerFragment.getView().findViewById(R.id.llLocation).performClick();
        MyLocationActivity places = placesOpenedBy(main);

        rows(places).get(1).findViewById(R.id.ivDelete).performClick();
        // Cancelling the dialog keeps all four places.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(4, saved().size());
        rows(places).get(1).findViewById(R.id.ivDelete).performClick();
        // Confirming removes row 1, Cairo, from both the screen and the store.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Paris, France", "Tokyo, Japan", "Sydney, Australia"), rowNames(places));
        assertEquals(rowNames(places), saved());

        places.findViewById(R.id.tv_edit_location).performClick();
        // In select mode the per-row delete buttons are hidden.
        assertEquals(View.GONE, rows(places).get(0).findViewById(R.id.ivDelete).getVisibility());
        // Row 0 is selected once and row 2 three times, an odd count that leaves it selected, so
        // Paris and Sydney go and Tokyo stays.
        rows(places).get(0).performClick();
        rows(places).get(2).performClick();
        rows(places).get(2).performClick();
        rows(places).get(2).performClick();
        places.findViewById(R.id.iv_delete_selected).performClick();
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Tokyo, Japan"), rowNames(places));
        assertEquals(rowNames(places), saved());

        // Back leaves select mode first, then returns the changed list without a place to show.
        places.onBackPressed();
        assertFalse(places.isFinishing());
        places.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
        assertFalse(shadowOf(places).getResultIntent().hasExtra("KEY_FORMATTED_ADDRESS"));
        // The widget still points at the deleted Paris until the home screen handles the result.
        assertEquals(placeId("Paris"), WidgetStateStore.getWidgetAddress(app, widget));
        returnTo(main, places);

        assertEquals(4, main.getViewPager().getAdapter().getCount());
        // After the result, the widget moves to the remaining place and the pager shows Tokyo at
        // index 1.
        assertEquals(placeId("Tokyo"), WidgetStateStore.getWidgetAddress(app, widget));
        assertEquals(1, main.getViewPager().getCurrentItem());
        settle();
        assertEquals("Tokyo, Japan", title(main));
    }

    @Test
    public void choosingAPlaceAlreadySavedOnlyScrollsToIt() {
        rememberSettings(false, true, false);
        savePlaces("Paris", "Cairo");
        MainActivity main = launchMain();
        AddressPagerAdapter pager = (AddressPagerAdapter) main.getViewPager().getAdapter();
        main.findViewById(R.id.iv_add_location).performClick();
        MyLocationActivity places = placesOpenedBy(main);
        // Choosing an already saved row returns no change flag, so the home screen only scrolls,
        // to index 2, and keeps the same adapter instance.
        rows(places).get(1).performClick();
        Intent result = shadowOf(places).getResultIntent();
        assertFalse(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        returnTo(main, places);
        assertEquals(2, main.getViewPager().getCurrentItem());
        assertSame(pager, main.getViewPager().getAdapter());

        // A search result of the same name (case ignored) is not added a second time.
        main.getViewPager().setCurrentItem(1);
        main.findViewById(R.id.llTitleToolbar).performClick();
        places = placesOpenedBy(main);
        // A lower-case search still resolves to the saved "Cairo, Egypt", which is not added
        // again.
        search(places, "cai");
        choose(places, "Cairo, Egypt");
        assertFalse(shadowOf(places).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        returnTo(main, places);
        assertEquals(Arrays.asList("Paris, France", "Cairo, Egypt"), saved());
        assertEquals(2, main.getViewPager().getCurrentItem());
    }

    @Test
    public void withNoPlaceTheScreenOpensByItselfAndTheRadarsAddressOpensItToo() {
        rememberSettings(false, true, false);
        MainActivity main = launchMain();
        // With no saved places, the home screen opens the places screen by itself; backing out
        // returns RESULT_CANCELED.
        MyLocationActivity places = placesOpenedBy(main);
        places.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(places).getResultCode());

        savePlaces("Paris");
        // The radar screen's address line opens the same screen with the same request code.
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class).setup().get();
        radar.findViewById(R.id.tv_address_radar).performClick();
        placesOpenedBy(radar);
    }

    @Test
    public void anEmptySearchShowsNothingAndAsksNothingAndAFailedSearchSaysSo() {
        rememberSettings(false, true, false);
        // No home screen is launched here, so the bundled city list is loaded into the store
        // directly.
        PlaceStore.saveFamousCities(app, WeatherUtils.readAssetFile(app, "Famous_Cities"));
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        search(places, "Par");
        // Whitespace counts as an empty search: nothing is listed or asked for, and the list is
        // hidden.
        search(places, "  ");
        settle();
        // The answer for "Par" came after the box was emptied: it is not listed.
        assertEquals(1, server.requestCount("geocode"));
        assertTrue(results(places).isEmpty());
        assertEquals(View.GONE, places.findViewById(R.id.lv_search_location).getVisibility());

        // A search nothing matches gives an empty list after the server answers.
        search(places, "Qwerty");
        waitFor("the service's answer", () -> server.requestCount("geocode") == 2);
        settle();
        assertTrue(results(places).isEmpty());

        // With the server stopped, the failure shows a toast, yet the bundled match stays listed.
        server.stop();
        search(places, "Rom");
        waitFor("the failure", () -> app.getString(R.string.network_not_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Rome, Italy"), results(places));
    }

    @Test
    public void theStoreAddsEachNameOnceAndDeletesByPositionOrByName() {
        savePlaces("Paris", "Cairo", "Tokyo");
        // Adding returns false for a name already saved, ignoring case.
        assertFalse(Preference.addAddress(app, new Address("PARIS, france", false)));
        // Positions 3 and -1 are out of range for three places and remove nothing.
        Preference.removeAddressAt(app, 3);
        Preference.removeAddressAt(app, -1);
        assertEquals(Arrays.asList("Paris, France", "Cairo, Egypt", "Tokyo, Japan"), saved());
        Preference.removeAddressAt(app, 1);
        assertEquals(Arrays.asList("Paris, France", "Tokyo, Japan"), saved());
        // Deleting by name ignores case but needs the full name, so "Tokyo" alone removes nothing.
        Preference.removeAddressInDB(app, "paris, france");
        Preference.removeAddressInDB(app, "Tokyo");
        assertEquals(Arrays.asList("Paris, France", "Tokyo, Japan"), saved());
        Preference.removeAddressInDB(app, "Paris, France");
        assertEquals(Arrays.asList("Tokyo, Japan"), saved());
    }

    @Test
    public void theCountrysCitiesComeFromTheBundledListAndAreListedFirst() {
        rememberSettings(false, true, false);
        savePlaces("Paris");
        launchMain();
        // Text that is not a list leaves the store holding the 30 bundled cities.
        PlaceStore.saveFamousCities(app, "not a list");
        assertEquals(30, PlaceStore.getFamousCities(app).size());
        // After Egypt's cities are loaded, they come first among the results for "a".
        PlaceStore.loadCountryCities(app, "egypt");
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        search(places, "a");
        List<String> found = results(places);
        assertEquals(Arrays.asList("Cairo, Egypt", "Alexandria, Egypt", "Giza, Egypt", "Los Angeles, United States"),
                found.subList(0, 4));
        // Cairo is in both lists but is listed once.
        assertEquals(1, found.stream().filter("Cairo, Egypt"::equals).count());
    }
}
