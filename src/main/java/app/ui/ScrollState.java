/*
 * Computes a time-based ramp factor for auto-scrolling. advance maps a clock value to a factor
 * that climbs while scrolling runs and then finishes its rise after a stop request.
 */
package app.ui;

/**
 * The ramp of EdgeAutoScroller: the speed factor rises over rampMillis after the start, and after
 * a stop request falls over step ms from where it stood.
 */
public final class ScrollState {
    public int rampMillis;
    public int maxStepMillis;
    public float velocityX;
    public float velocityY;
    public long startTime;
    /** Time of the stop request, or -1 while running. */
    public long lastUpdate;
    /** Time of the last scroll delta. */
    public long delta;
    /** The ramp value at the stop request. */
    public float offset;
    /** The ramp-down time in ms. */
    public int step;

    /** The ramp value at now: 0 to 0.5 while ramping up, then up to 1 while ramping down. */
    public float advance(long now) {
        if (now < startTime) {
            return 0f;
        }
        if (lastUpdate < 0 || now < lastUpdate) {
            // While running, with rampMillis 500 and 250 ms after start, the factor is 0.5 * 0.5 =
            // 0.25. It tops out at 0.5 once rampMillis has passed.
            return 0.5f * EdgeAutoScroller.clamp((now - startTime) / (float) rampMillis, 0f, 1f);
        }
        // After a stop with offset 0.4 and step 200, 100 ms later gives 0.6 + 0.4 * 0.5 = 0.8. The
        // factor reaches 1 once step ms have passed.
        return (1f - offset) + offset * EdgeAutoScroller.clamp((now - lastUpdate) / (float) step, 0f, 1f);
    }
}
