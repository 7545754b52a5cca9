/*
 * A FrameLayout made from code only, with no attribute constructor; subclasses fill it in
 * populate.
 */
package com.dalvanix.weather.forecast.realtime.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view built in code from a layout; populate binds its contents.
 */
public abstract class BaseView extends FrameLayout {

    public BaseView(Context context) {
        super(context);
    }

    protected abstract void populate();
}
