// Stand-in for the daimajia SwipeLayout: a FrameLayout whose last child (the "surface") can be
// dragged sideways to open or close the layout (not the real library; written for this project
// from its caller, LockScreen).
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode {LayDown, PullOut}

    public enum DragEdge {Left, Right, Top, Bottom}

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private ShowMode showMode = ShowMode.PullOut;
    private final Map<DragEdge, View> dragViews = new HashMap<DragEdge, View>();
    private final List<SwipeListener> listeners = new ArrayList<SwipeListener>();
    /**
     * The top and bottom flags are stored but never read, and onUpdate always gets topOffset 0:
     * this stub drags only sideways, unlike the library, which also drags vertically.
     */
    private boolean leftEnabled = true, rightEnabled = true, topEnabled = true, bottomEnabled = true;

    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private int startOffset;
    private boolean dragging;
    private boolean opened;
    private int offset; // current left offset of the surface, in pixels

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) { showMode = mode; applyOffset(); }

    /** The view revealed when the surface is dragged away from the given edge. */
    public void addDrag(DragEdge edge, View bottomView) { dragViews.put(edge, bottomView); applyOffset(); }

    /** Left edge: the surface may move right (positive offset). */
    public void setLeftSwipeEnabled(boolean enabled) { leftEnabled = enabled; }

    /** Right edge: the surface may move left (negative offset). */
    public void setRightSwipeEnabled(boolean enabled) { rightEnabled = enabled; }

    public void setTopSwipeEnabled(boolean enabled) { topEnabled = enabled; }

    public void setBottomSwipeEnabled(boolean enabled) { bottomEnabled = enabled; }

    public void addSwipeListener(SwipeListener listener) { listeners.add(listener); }

    public View getSurfaceView() { return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1); }

    /** Current left offset of the surface in pixels (0 when closed). */
    public int getOffset() { return offset; }

    public boolean isOpen() { return opened; }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handleTouch(ev) && dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return true;
    }

    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                startOffset = offset;
                dragging = false;
                if (velocityTracker != null) velocityTracker.recycle();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(ev);
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                int target = clamp(startOffset + (int) dx);
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && target != offset) {
                    dragging = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    if (!opened && offset == 0) {
                        for (SwipeListener l : listeners) l.onStartOpen(this);
                    }
                }
                if (dragging) moveTo(target);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    float xvel = 0, yvel = 0;
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                        velocityTracker.computeCurrentVelocity(1000);
                        xvel = velocityTracker.getXVelocity();
                        yvel = velocityTracker.getYVelocity();
                    }
                    dragging = false;
                    for (SwipeListener l : listeners) l.onHandRelease(this, xvel, yvel);
                    int width = getWidth();
                    // Release opens past half the width and closes otherwise; the velocity is
                    // measured but plays no part in the choice. The surface jumps to its end place
                    // at once, whereas the library slides it there with animation.
                    if (width > 0 && Math.abs(offset) * 2 >= width) openTo(offset > 0 ? width : -width);
                    else close();
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                return false;
        }
        return false;
    }

    /** Opens toward the enabled edge (Left first) without a gesture. */
    public void open() {
        // The surface is placed at once, without animation, unlike the library's open(), which
        // slides it by default.
        if (leftEnabled) openTo(getWidth());
        else if (rightEnabled) openTo(-getWidth());
    }

    /** Moves the surface back to offset 0: onStartClose, then onClose. */
    public void close() {
        for (SwipeListener l : listeners) l.onStartClose(this);
        moveTo(0);
        opened = false;
        for (SwipeListener l : listeners) l.onClose(this);
    }

    private void openTo(int target) {
        if (!opened && offset == 0) {
            for (SwipeListener l : listeners) l.onStartOpen(this);
        }
        moveTo(target);
        opened = true;
        for (SwipeListener l : listeners) l.onOpen(this);
    }

    private int clamp(int value) {
        int max = leftEnabled ? getWidth() : 0;
        int min = rightEnabled ? -getWidth() : 0;
        return Math.max(min, Math.min(max, value));
    }

    private void moveTo(int newOffset) {
        offset = newOffset;
        applyOffset();
        for (SwipeListener l : listeners) l.onUpdate(this, offset, 0);
    }

    /**
     * Places the surface at the current offset. In PullOut mode the bottom view of each side
     * edge sits just outside the surface on its side and follows it (so it is off-screen while
     * closed); in LayDown mode bottom views stay put. The edge being revealed is placed last, in
     * case one view was given for both edges.
     */
    private void applyOffset() {
        View surface = getSurfaceView();
        if (surface == null) return;
        surface.setTranslationX(offset);
        DragEdge active = offset > 0 ? DragEdge.Left : offset < 0 ? DragEdge.Right : null;
        for (Map.Entry<DragEdge, View> entry : dragViews.entrySet()) {
            if (entry.getKey() != active) placeBottom(entry.getKey(), entry.getValue(), surface);
        }
        if (active != null) placeBottom(active, dragViews.get(active), surface);
    }

    private void placeBottom(DragEdge edge, View bottom, View surface) {
        if (bottom == null || bottom == surface || bottom.getParent() != this) return;
        if (showMode == ShowMode.PullOut && edge == DragEdge.Left) {
            bottom.setTranslationX(surface.getLeft() + offset - bottom.getRight());
        } else if (showMode == ShowMode.PullOut && edge == DragEdge.Right) {
            bottom.setTranslationX(surface.getRight() + offset - bottom.getLeft());
        } else {
            bottom.setTranslationX(0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (opened) offset = offset > 0 ? getWidth() : -getWidth();
        applyOffset();
    }
}
