/*
 * Only the scroll-state callback does anything; the other two are empty. It reads the size of the
 * shared place list on every call, so the list must be current, and the pager must hold that many
 * pages plus two.
 */
package com.dalvanix.weather.forecast.realtime.weather.pager;

import android.support.v4.view.ViewPager;

import com.dalvanix.weather.forecast.realtime.adapters.AddressPagerAdapter;
import com.dalvanix.weather.forecast.realtime.models.location.Address;

import java.util.ArrayList;

/**
 * Makes the home pager a loop: its first and last pages show the last and the first place, and
 * when a swipe stops on one of them the pager moves without animation to the page of that place.
 */
public class PageChangeHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager viewPager;
    private final ArrayList<Address> addressList;

    public PageChangeHandler(ViewPager viewPager, AddressPagerAdapter adapter, ArrayList<Address> addressList) {
        this.viewPager = viewPager;
        this.addressList = addressList;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addressList.size();
        // Waits until the swipe has come to rest; with fewer than two places there is nothing to
        // loop.
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2)
            return;
        // With three places the pages are 0 to 4: page 0 jumps to 3, the last place, and page 4
        // jumps to 1, the first place.
        if (viewPager.getCurrentItem() == 0)
            viewPager.setCurrentItem(size, false);
        else if (viewPager.getCurrentItem() == size + 1)
            viewPager.setCurrentItem(1, false);
    }
}
