package app.ui;

import app.tunnel.UiTask;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.DropDownListView;

import java.lang.reflect.Field;

import viewsupport.ViewFields;

/**
 * Touch listener that scrolls the wrapped view while the pointer stays near its top or bottom
 * edge. It never consumes events, because onTouch always returns false.
 */
public final class EdgeAutoScroller implements View.OnTouchListener {

    /**
     * Clamp the value so that <u>lower <= value <= upper</u>
     *
     * @param value the value to clamp.
     * @param lower the lower boundary.
     * @param upper the upper boundary.
     */
    public static float clamp(float value, float lower, float upper) {
        // The upper bound is checked first, so clamp(5, 0, 3) gives 3 and clamp(-1, 0, 3) gives 0.
        return value > upper ? upper : value < lower ? lower : value;
    }

    /** This is the initial delay for touch to scroll */
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();

    /**
     * INSIDE ramps only inside the edge zone. INSIDE_EXTEND also keeps full strength once the
     * pointer leaves the view during a scroll. OUTSIDE reacts only beyond the view's bounds.
     */
    public static final int EDGE_MODE_INSIDE = 0;
    static final int EDGE_MODE_INSIDE_EXTEND = 1;
    static final int EDGE_MODE_OUTSIDE = 2;

    /**
     * Every per-axis array uses index 0 for x and index 1 for y, matching the direction argument
     * of computeVelocity.
     */
    public final float[] aAcceleration;

    public final float[] aMaxDistance;

    public final float[] aMaxSpeed;

    public final float[] aMinSpeed;

    /** Delay before the scroller is started, taken from {@link #tapTimeout}. */
    public final int aTouchDelay;

    public final float[] aVerticalEdgeRatio;
    public final AccelerateInterpolator interpolator;
    public final ScrollState state;
    public final DropDownListView scrollView;
    public final DropDownListView listView;
    public final int aEdgeMode;
    /** Set once the scroller was started during the current gesture */
    public boolean animating;

    public UiTask scrollRunnable;
    /** Whether the scroller reacts to touch events */
    public boolean enabled;
    /** Set when a new touch gesture starts. */
    public boolean touching;

    public boolean startRequested;

    /** Set if the scroller is currently running */
    public boolean scrolling;

    /**
     * Creates a new scroller for the given list view.
     */
    public EdgeAutoScroller(DropDownListView scrollableView) {
        state = new ScrollState();

        this.state.startTime = Long.MIN_VALUE;
        this.state.lastUpdate = -1L;
        this.state.delta = 0L;

        interpolator = new AccelerateInterpolator();
        aVerticalEdgeRatio = new float[]{0.0F, 0.0F};
        aMaxDistance = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};
        aAcceleration = new float[]{0.0F, 0.0F};
        aMinSpeed = new float[]{0.0F, 0.0F};
        aMaxSpeed = new float[]{Float.MAX_VALUE, Float.MAX_VALUE};

        scrollView = scrollableView;
        final float density = Resources.getSystem().getDisplayMetrics().density;

        // Speeds are stored in pixels per millisecond. The +0.5 and the int cast round to whole
        // pixels per second. At density 2, 1575 dp/s gives 3150 px/s, which is 3.15 px/ms.
        aMaxSpeed[0]=1575.0F * density + 0.5F;
        aMaxSpeed[0]= (float) (int) (aMaxSpeed[0]) / 1000f;
        aMaxSpeed[1]=1575.0F * density + 0.5F;
        aMaxSpeed[1]= (float) (int) (aMaxSpeed[1]) / 1000f;

        // At density 2, 315 dp/s gives 630 px/s, which is 0.63 px/ms. This is the slowest a
        // started scroll ever moves.
        aMinSpeed[0]=315.0F * density + 0.5F;
        aMinSpeed[0]= (float) (int) (aMinSpeed[0]) / 1000f;
        aMinSpeed[1]=315.0F * density + 0.5F;
        aMinSpeed[1]= (float) (int) (aMinSpeed[1]) / 1000f;

        aEdgeMode= EDGE_MODE_INSIDE_EXTEND;
        aMaxDistance[0]= Float.MAX_VALUE;
        aMaxDistance[1]= Float.MAX_VALUE;

        // The edge zone is 20% of the view's extent on each axis. Because aMaxDistance stays at
        // Float.MAX_VALUE, the zone is never capped.
        aVerticalEdgeRatio[0]=0.2F;
        aVerticalEdgeRatio[1]=0.2F;

        aAcceleration[0]=0.001f;
        aAcceleration[1]=0.001f;

        aTouchDelay=tapTimeout;

         this.state.rampMillis = 500;
         this.state.maxStepMillis = 500;

        listView = scrollableView;
    }

    /**
     * Calculates the scroll interpolation velocity for a given direction given
     * the {@code current} position of the edge and the maximum
     * {@code bound}ary.
     */
    public final float computeVelocity(
        int direction,
        float current,
        float bound,
        float other) {

        // Worked example: height 1000 gives edge 200. A touch at y=50 gives near-edge factor 0.75
        // and far-edge factor 0, so interpolation is -0.75. The interpolator maps 0.75 to 0.5625,
        // so value is -0.5625, a negative value that points toward the top.
        final float edge = clamp(aVerticalEdgeRatio[direction] * bound, 0f,aMaxDistance[direction]);
        float value = computeEdgeFactor(current, edge);
        float interpolation= computeEdgeFactor(bound - current, edge)-value;

        if (interpolation < 0f) {
            value= -interpolator.getInterpolation(-interpolation);
            value= clamp(value, -1f, 1f);
        } else if (interpolation > 0f) {
            value = interpolator.getInterpolation(interpolation);
            value= clamp(value, -1f, 1f);
        } else {

            value=0.0f;
        }

        // Outside both zones the result is exactly 0, so the minimum speed is not applied and no
        // scroll starts.
        if (value == 0f) {
            return 0f;
        }

        // Speed scales with the scroll view's extent. For example, 0.001 × 1000 px = 1 px/ms, then
        // the magnitude is clamped into [min, max], so the example above returns -0.63.
        final float vel = aAcceleration[direction] * other;
        final float vMin = aMinSpeed[direction];
        final float vMax = aMaxSpeed[direction];

        if (value > 0f) {
            return clamp(value * vel, vMin, vMax);
        } else {
            return -clamp((-value) * vel, vMin, vMax);
        }
    }

    /** Calculates how far into the edge zone the {@code position} is. */
    public final float computeEdgeFactor(float pos, float edgeRatio) {
        // The scroller is disabled
        if(edgeRatio==0.0f){
            return 0.0F;
        }

        switch (aEdgeMode) {
            case EDGE_MODE_INSIDE:
            case EDGE_MODE_INSIDE_EXTEND: {
                // Inside modes return values in [0, 1]: 1 at the edge and 0 at the zone's inner
                // border. For example, pos 50 with edge 200 gives 0.75.
                if (pos < edgeRatio) {
                    if (pos >= 0) {
                        return 1.0f - pos / edgeRatio;
                    } else if (scrolling && aEdgeMode == EDGE_MODE_INSIDE_EXTEND) {
                        // A pointer past the edge (negative pos) keeps full strength only while a
                        // scroll is already running, so dragging beyond the view does not stop it.
                        return 1.0f;
                    }
                }
                return 0.0f;
            }

            case EDGE_MODE_OUTSIDE: {
                if (pos < 0) {
                    // With pos -50 and edge 200 this gives 0.25. It grows past 1 further out;
                    // computeVelocity clamps the result.
                    return pos / -edgeRatio;
                }
                return 0.0f;
            }

        }
        return 0.0f;
    }

    /**
     * Cancels a pending start, or records the elapsed step and the offset of the running scroll.
     */
    public final void updateScroll() {
        if (startRequested) {
            scrolling = false;
            return;
        }

        final long now = AnimationUtils.currentAnimationTimeMillis();

        // Elapsed time since the start, clamped to [0, maxStepMillis]. For example, 730 ms becomes
        // 500.
        int step = (int) (now - state.startTime);
        if (step > state.maxStepMillis) {
            step = state.maxStepMillis;
        } else if (step < 0) {
            step = 0;
        }

        state.step = step;
        state.offset = state.advance(now);
        state.lastUpdate = now;
    }

    public final boolean canScroll() {
        // This is the sign of velocityY. When velocityY is 0, 0/0 is NaN and (int) NaN is 0, so
        // canScroll returns false.
        int direction = (int) (state.velocityY / Math.abs(state.velocityY));

        Math.abs(state.velocityX);

        if (direction != 0) {

            final DropDownListView v = listView;

            final int totalItems = v.getCount();
            // An empty list can never scroll.
            if (totalItems == 0) return false;

            // Calculate how many Views are displayed in the current screen
            final int countVisibleViews = v.getChildCount();
            final int firstVisibleIndex = v.getFirstVisiblePosition();

            // A positive velocity comes from a touch near the bottom, so the list moves toward
            // later items.
            if (direction > 0) {
                // Track forward

                final int lastVisibleIndex = firstVisibleIndex + countVisibleViews;

                // 1- If the last visible item is less than the
                // last item, we can scroll
                if (lastVisibleIndex < totalItems) return true;

                // 2- Otherwise scroll while the last item's bottom
                // is below the bottom of the list
                final View lastVisibleView = v.getChildAt(countVisibleViews - 1);
                // When every item is shown, scrolling is possible only if the last child extends
                // below the view.
                return lastVisibleView.getBottom() > v.getHeight();
            } else {
                // Track backward

                final int firstItemIndex = firstVisibleIndex;

                // 1- If the first visible item index is greater than the first
                // item index, it's pretty clear that we can scroll
                boolean hasMoreRowsToScroll = (firstItemIndex > 0);

                if (hasMoreRowsToScroll) return true;

                // 2- Check if the first visible View's top is less
                // than zero
                final View firstVisibleView = v.getChildAt(0);
                // At the first item, scrolling is possible only if the first child is partly above
                // the top.
                return firstVisibleView.getTop() < 0;
            }
        }

        return false;
    }

    @SuppressWarnings("SwitchIntDef")
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Events are handled only while enabled. ACTION_DOWN falls through into ACTION_MOVE with
        // no break, so the down position is evaluated too.
        if (enabled) switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                animating = false;
            case MotionEvent.ACTION_MOVE: {

                // The touched view's size sets the edge zone, while the scroll view's size sets
                // the speed.
                final float velocityX = computeVelocity(0, event.getX(), v.getWidth(), scrollView.getWidth());
                final float velocityY = computeVelocity(1, event.getY(), v.getHeight(), scrollView.getHeight());

                state.velocityX = velocityX;
                state.velocityY = velocityY;

                // A scroll starts only once per run. While one is running, moves only refresh the
                // velocities.
                if (!scrolling) {
                    if (canScroll()) {
                        if (scrollRunnable == null) {
                            scrollRunnable = new UiTask(1, this);
                        }

                        scrolling = true;
                        startRequested = true;

                        // The first start in a gesture waits tapTimeout so a plain tap does not
                        // scroll. Later starts in the same gesture run immediately.
                        if (!animating && aTouchDelay > 0) {
                            Field viewField = ViewFields.cachedField;
                            scrollView.postOnAnimationDelayed(scrollRunnable, aTouchDelay);
                        } else {
                            scrollRunnable.run();
                        }

                        animating = true;
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Lifting or cancelling the gesture runs updateScroll.
                updateScroll();
                break;
            }

            default:
                break;
        }

        return false;
    }
}
