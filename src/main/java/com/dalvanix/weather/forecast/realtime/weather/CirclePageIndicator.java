/*
 * Draws centred page dots for a ViewPager. Because it takes the pager's listener slot itself, it
 * passes every page event on to an optional second listener. Nothing is drawn until setViewPager
 * has been called and the pager has an adapter. Only a page selection triggers a redraw, so the
 * fill jumps when the selection changes and does not follow a scroll in progress.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled. It listens to
 * the pager and passes the pager's events on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Dot radius in pixels; centres sit three radii apart, which leaves one radius of space
     * between dots.
     */
    private float radius = 5;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaches from an earlier pager so this view stops redrawing for that pager and stops
        // passing its events on.
        if (this.viewPager != null)
            this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        // viewPager must not be null, because addOnPageChangeListener is called on it directly.
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Without a pager or an adapter the view stays blank.
        if (viewPager == null || viewPager.getAdapter() == null)
            return;
        int count = viewPager.getAdapter().getCount();
        float step = radius * 3;
        // Centres the row: with a width of 100, a radius of 5 and 3 pages, step is 15, the centres
        // span 30, and the first centre lands at 35.
        float left = (getWidth() - step * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            // The current item gets the filled paint and the others the outlined one; all dots
            // share the view's vertical centre.
            canvas.drawCircle(left + i * step, getHeight() / 2f, radius,
                    i == viewPager.getCurrentItem() ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Redraws first so the fill has moved to the new page before the outside listener hears of
        // it.
        invalidate();
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
