/*
 * Inherits all drawing and update handling from WidgetProviderTrans and changes only the service
 * class it returns.
 */
package com.dalvanix.weather.forecast.realtime.widgets;

import com.dalvanix.weather.forecast.realtime.service.WidgetService;

/**
 * The standard widget: drawn as the transparent one, kept current by its own WidgetService.
 */
public class WidgetProvider extends WidgetProviderTrans {

    @Override
    protected Class<?> getServiceClass() {
        return WidgetService.class;
    }
}
