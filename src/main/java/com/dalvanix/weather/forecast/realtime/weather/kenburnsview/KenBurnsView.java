/*
 * Recomputes the image matrix on every draw from the uptime clock and asks for another frame, so
 * the image keeps moving for as long as it is drawn. The image first just covers the view, then
 * zooms up to 20% larger while panning from its left edge to its right, centred vertically.
 * Without a drawable of positive size, the matrix is left alone and no further frames are
 * requested.
 */
package com.dalvanix.weather.forecast.realtime.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image that slowly zooms in and drifts, and back, over twenty seconds.
 */
public class KenBurnsView extends ImageView {
    private static final long PERIOD = 20000;
    private final Matrix matrix = new Matrix();

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view use the matrix set in onDraw instead of fitting the
        // image itself.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // 0 to 1 and back over one period
            float phase = (SystemClock.uptimeMillis() % PERIOD) / (float) PERIOD;
            float progress = phase < 0.5f ? phase * 2 : 2 - phase * 2;
            // Takes the larger of the two ratios so the image fills both axes and the other axis
            // is cropped.
            float cover = Math.max(getWidth() / (float) drawable.getIntrinsicWidth(),
                    getHeight() / (float) drawable.getIntrinsicHeight());
            float scale = cover * (1 + 0.2f * progress);
            matrix.setScale(scale, scale);
            // Shifts left by progress times the overflow, so progress 0 shows the left edge and 1
            // the right edge; vertically the overflow is split evenly.
            matrix.postTranslate(-(drawable.getIntrinsicWidth() * scale - getWidth()) * progress,
                    -(drawable.getIntrinsicHeight() * scale - getHeight()) / 2);
            setImageMatrix(matrix);
            // Requests the next frame; without this the image would only move when something else
            // redraws the view.
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }
}
