/*
 * Same dots and event forwarding as CirclePageIndicator, but with only the constructor that takes
 * attributes, so it is built from layout XML.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of the lock screen.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
