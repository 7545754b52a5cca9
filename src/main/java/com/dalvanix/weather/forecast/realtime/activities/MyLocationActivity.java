/*
 * Lets the user manage saved places and pick one to show. Saved places come from Preference and
 * feed a RecyclerView through LocationAdapter. Typing runs search, which fills searchResults first
 * with matching stored cities and later with the geocoding answer delivered to onSuccess. Choosing
 * a saved or found place ends the screen through returnResult, whose extras tell the caller
 * whether the saved list changed. Back and the up button go through onCloseRequested, which first
 * leaves select mode; listChanged is set by deletions and additions and read only when the screen
 * closes.
 */
package com.dalvanix.weather.forecast.realtime.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvanix.weather.forecast.realtime.adapters.LocationAdapter;
import com.dalvanix.weather.forecast.realtime.adapters.SearchAdapter;
import com.dalvanix.weather.forecast.realtime.database.Preference;
import com.dalvanix.weather.forecast.realtime.models.FamousCity;
import com.dalvanix.weather.forecast.realtime.models.address.CurrentLocation;
import com.dalvanix.weather.forecast.realtime.models.location.Address;
import com.dalvanix.weather.forecast.realtime.models.location.Geometry;
import com.dalvanix.weather.forecast.realtime.models.location.Location;
import com.dalvanix.weather.forecast.realtime.network.GeocodeRequest;
import com.dalvanix.weather.forecast.realtime.network.GeocodeUrl;
import com.dalvanix.weather.forecast.realtime.network.RequestType;
import com.dalvanix.weather.forecast.realtime.util.PlaceStore;
import com.dalvanix.weather.forecast.realtime.weather.ItemClickListener;
import com.google.gson.Gson;
import com.tempoegyptl.zakpro.R;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * The places screen: the saved places, each with a delete icon, a select mode that deletes the
 * selected places together, and a search box. A search lists the stored cities whose name holds
 * the text, then the geocoding service's places; choosing one saves it. The screen returns
 * KEY_ADDRESS_LIST_BE_CHANGED when the saved places changed and KEY_FORMATTED_ADDRESS for the
 * place to show.
 */
public class MyLocationActivity extends BaseActivity {
    /**
     * The adapter holds this same list, so it is changed in place and followed by
     * notifyDataSetChanged rather than replaced.
     */
    private final ArrayList<Address> savedAddresses = new ArrayList<>();
    /**
     * Rebuilt on every change of the search text; contains checks it to keep names unique across
     * local and geocoded results.
     */
    private final ArrayList<Address> searchResults = new ArrayList<>();
    private LocationAdapter locationAdapter;
    private SearchAdapter searchAdapter;
    private ListView searchList;
    private TextView editButton;
    private View deleteButton;
    private EditText searchBox;
    private boolean listChanged = false;
    private boolean selectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_location);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        savedAddresses.addAll(Preference.getAddressList(this));
        locationAdapter = new LocationAdapter(this, savedAddresses, false, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean longClick) {
                // Tapping a saved place returns its name so the caller shows it.
                returnResult(savedAddresses.get(position).getFormatted_address());
            }
        }, new LocationAdapter.OnChangeListener() {
            @Override
            public void onDataChanged() {
                listChanged = true;
                // The adapter calls this after deleting; the list is reloaded from Preference
                // rather than edited here, so it matches what was stored.
                savedAddresses.clear();
                savedAddresses.addAll(Preference.getAddressList(MyLocationActivity.this));
                locationAdapter.notifyDataSetChanged();
            }
        });
        RecyclerView savedList = (RecyclerView) findViewById(R.id.rv_my_location);
        savedList.setLayoutManager(new LinearLayoutManager(this));
        savedList.setAdapter(locationAdapter);

        searchList = (ListView) findViewById(R.id.lv_search_location);
        searchAdapter = new SearchAdapter(this, searchResults, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position, boolean longClick) {
                // A new Address is saved with just the name and geometry of the result, not the
                // result object itself.
                Address place = new Address(searchResults.get(position).getFormatted_address(), false);
                place.setGeometry(searchResults.get(position).getGeometry());
                // addAddress returns false for a name already saved (case ignored); the place is
                // still returned so the caller shows it, but listChanged stays as it was.
                if (Preference.addAddress(MyLocationActivity.this, place))
                    listChanged = true;
                returnResult(place.getFormatted_address());
            }
        });
        searchList.setAdapter(searchAdapter);

        editButton = (TextView) findViewById(R.id.tv_edit_location);
        deleteButton = findViewById(R.id.iv_delete_selected);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSelectMode(!selectMode);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected the delete button does nothing.
                if (!locationAdapter.isSelectionEmpty())
                    locationAdapter.showDeleteDialog(-1);
            }
        });
        // Runs after editButton, deleteButton and locationAdapter are assigned, since
        // setSelectMode uses all three; it sets the button text and hides the delete button at
        // start.
        setSelectMode(false);

        searchBox = (EditText) findViewById(R.id.et_search_location);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so leading or trailing spaces neither change the query nor stop
                // onSuccess matching it against the box.
                search(s.toString().trim());
            }
        });
    }

    /**
     * Keeps the flag, the adapter's mode, the button label and the delete button's visibility in
     * step; change them only through here.
     */
    private void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        locationAdapter.setSelectMode(selectMode);
        editButton.setText(selectMode ? R.string.Cancel : R.string.txt_select);
        deleteButton.setVisibility(selectMode ? View.VISIBLE : View.GONE);
    }

    private void search(String text) {
        // Clearing first means an empty text leaves the list empty and hidden, and no request is
        // sent.
        searchResults.clear();
        if (!text.isEmpty()) {
            // Copied into a new list so adding the famous cities does not change the list
            // PlaceStore returned.
            List<FamousCity> cities = new ArrayList<>(PlaceStore.getCountryCities(this));
            cities.addAll(PlaceStore.getFamousCities(this));
            for (FamousCity city : cities) {
                String name = city.name + ", " + city.country;
                // Only the city name is matched, case ignored, but duplicates are checked on the
                // full "name, country" text: typing "par" matches a city named Paris in France,
                // listed once as "Paris, France" even if both sources hold it.
                if (city.name.toLowerCase().contains(text.toLowerCase()) && !contains(name)) {
                    Address address = new Address(name, false);
                    address.setGeometry(new Geometry(new Location(city.lat, city.lng)));
                    searchResults.add(address);
                }
            }
            try {
                // The search text goes along as the request id, which comes back as id in
                // onSuccess.
                new GeocodeRequest().sendRequest(GeocodeUrl.getUrl(text), text, true, this, RequestType.SEARCH_ADDRESS);
            } catch (Exception e) {
                // Any failure building or sending the request shows the network message; the local
                // matches are still shown.
                UtilsLib.showToast(this, getString(R.string.network_not_found));
            }
        }
        // Shown only when there is something to list, so local matches appear before the geocoding
        // answer arrives.
        searchList.setVisibility(searchResults.isEmpty() ? View.GONE : View.VISIBLE);
        searchAdapter.notifyDataSetChanged();
    }

    /**
     * Linear scan over the current results with case ignored; used for both local and geocoded
     * entries.
     */
    private boolean contains(String name) {
        for (Address address : searchResults) {
            if (address.getFormatted_address().equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String id) {
        // Only the answer for the text now in the box is listed.
        if (requestType == RequestType.SEARCH_ADDRESS && id.equals(searchBox.getText().toString().trim())) {
            // A body that fails to parse is ignored, leaving the local matches listed.
            try {
                CurrentLocation result = new Gson().fromJson(response, CurrentLocation.class);
                for (Address address : result.getResults()) {
                    // Geocoded places whose name is already listed are skipped, so a local city
                    // wins over the same name from the service.
                    if (!contains(address.getFormatted_address()))
                        searchResults.add(address);
                }
            } catch (Exception ignored) {
            }
            searchList.setVisibility(searchResults.isEmpty() ? View.GONE : View.VISIBLE);
            searchAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        // Only search failures are reported; the local matches stay listed.
        if (requestType == RequestType.SEARCH_ADDRESS)
            UtilsLib.showToast(this, getString(R.string.network_not_found));
    }

    /**
     * Always RESULT_OK and finishes; the caller learns what happened from which extras are
     * present, the marker's value being the key's own name.
     */
    private void returnResult(String formattedAddress) {
        Intent data = new Intent();
        if (listChanged)
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        // Null when closing only because the list changed, so the caller gets no place to switch
        // to.
        if (formattedAddress != null)
            data.putExtra("KEY_FORMATTED_ADDRESS", formattedAddress);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like back, going through onCloseRequested.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCloseRequested() {
        // Back first leaves select mode and a second back closes; closing reports changes only if
        // listChanged, otherwise it finishes with no result set.
        if (selectMode) {
            setSelectMode(false);
        } else if (listChanged) {
            returnResult(null);
        } else {
            finish();
        }
    }
}
