/*
 * onTouchEvent follows the drag and keeps the knob's offset from the left end in knobX, and onDraw
 * paints the track and then the knob at that offset. Release or cancel always puts the knob back,
 * and the listener is called only if the drag reached 90% of the travel.
 */
package com.dalvanix.weather.forecast.realtime.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide to unlock: a knob that a finger drags from the left end of a track. Let go at the right
 * end, it unlocks; let go before, it goes back.
 */
public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnUnlockListener listener;
    /**
     * Offset of the knob's left edge from the left end of the track, ranging from 0 to the width
     * minus the knob's diameter.
     */
    private float knobX;
    private boolean dragging;

    public interface OnUnlockListener {
        void onUnlock();
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        knobPaint.setColor(Color.WHITE);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public void reset() {
        knobX = 0;
        dragging = false;
        invalidate();
    }

    /**
     * The knob is a circle as tall as the view, so its radius is half the height.
     */
    private float knobRadius() {
        return getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = knobRadius();
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), r, r, trackPaint);
        // The knob's centre is r plus the offset, so at knobX 0 the knob touches the left end.
        canvas.drawCircle(r + knobX, r, r, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // How far the knob can move: with a width of 300 and a height of 60, travel is 240.
        float travel = getWidth() - 2 * knobRadius();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch at or left of the knob's right edge starts a drag; returning false
                // passes the gesture on, so its later events do not come here.
                dragging = event.getX() <= 2 * knobRadius() + knobX;
                return dragging;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Centres the knob under the finger, clamped to 0 through travel: a finger at
                    // x 100 on a bar 60 high gives knobX 70.
                    knobX = Math.max(0, Math.min(travel, event.getX() - knobRadius()));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Worked out before reset clears knobX; with a travel of 240 the knob must reach
                // 216.
                boolean unlocked = dragging && knobX >= travel * 0.9f;
                reset();
                if (unlocked && listener != null)
                    listener.onUnlock();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
