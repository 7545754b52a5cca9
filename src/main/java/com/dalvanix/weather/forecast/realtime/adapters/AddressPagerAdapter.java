/*
 * Feeds the home pager with one fragment per place and makes the pager loop. The page count adds a
 * copy of the last place before the first and of the first after the last, and getAddressIndex
 * maps every pager position back to the list. instantiateItem and destroyItem keep a map of live
 * fragments by position, and finishUpdate uses it to tell only the newly primary page to draw its
 * place.
 */
package com.dalvanix.weather.forecast.realtime.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.dalvanix.weather.forecast.realtime.fragments.HomeWeatherFragment;
import com.dalvanix.weather.forecast.realtime.models.location.Address;

import java.util.ArrayList;

/**
 * The home pager's pages: one HomeWeatherFragment per entry of the address list, in a loop. Page
 * i + 1 shows entry i; page 0 repeats the last entry and the page after the last repeats the
 * first (PageChangeHandler moves off these two). The page in front draws its place once its view
 * exists.
 */
public class AddressPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * The caller's list itself, not a copy; after changing it the caller must call
     * notifyDataSetChanged.
     */
    private final ArrayList<Address> addresses;
    private final SparseArray<HomeWeatherFragment> pages = new SparseArray<>();
    private int primaryPosition = -1;
    private int shownPosition = -1;

    public AddressPagerAdapter(FragmentManager manager, ArrayList<Address> addresses) {
        super(manager);
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        // No pages at all for an empty list, so no page maps to index -1.
        return addresses.isEmpty() ? 0 : addresses.size() + 2;
    }

    /**
     * The index in the address list of the entry a page shows.
     */
    public int getAddressIndex(int position) {
        // With 3 places the pager has 5 pages: position 0 gives 2, positions 1 to 3 give 0 to 2,
        // and position 4 gives 0.
        int size = addresses.size();
        if (position <= 0)
            return size - 1;
        if (position > size)
            return 0;
        return position - 1;
    }

    @Override
    public Fragment getItem(int position) {
        int index = getAddressIndex(position);
        // The second argument tells the fragment whether it shows the list's first entry.
        return HomeWeatherFragment.newInstance(addresses.get(index), index == 0);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HomeWeatherFragment fragment = (HomeWeatherFragment) super.instantiateItem(container, position);
        // Only instantiated pages are tracked; refreshPage finds nothing for a page that is not
        // live.
        pages.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem runs on every pager update, so it only records the position and
        // finishUpdate acts on changes.
        primaryPosition = position;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        super.finishUpdate(container);
        // Drawing waits for finishUpdate, after super commits the fragment transactions, and
        // happens only when the primary page changed, so repeated updates do not reload the same
        // page.
        if (primaryPosition != shownPosition) {
            shownPosition = primaryPosition;
            refreshPage(primaryPosition);
        }
    }

    /**
     * Draws a page's place again, from the stored forecast or the forecast service.
     */
    public void refreshPage(int position) {
        HomeWeatherFragment fragment = pages.get(position);
        // Does nothing for a page that is not live or whose view is not created yet.
        if (fragment != null && fragment.getView() != null) {
            int index = getAddressIndex(position);
            fragment.setAddress(addresses.get(index), index == 0);
            fragment.showAdsLayout();
        }
    }
}
