/*
 * A plain ViewPager subclass with only the constructor layout inflation calls, so it is declared
 * in XML layouts.
 */
package com.dalvanix.weather.forecast.realtime.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The home screen's pager of places.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
