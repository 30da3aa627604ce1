/*
 * Exercises EdgeAutoScroller as the touch listener of a 50-row DropDownListView laid out 200 by
 * 500 px under Robolectric. Time moves only when idle() steps the main looper. Each touch test
 * presses at y = 480 (near the bottom), 20 (near the top) or 250 (middle), idles for a set time,
 * and compares the scroll distance that offset() derives from the visible rows. The last two tests
 * skip touches and feed fixed numbers straight into computeVelocity and ScrollState.advance.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.DropDownListView;

import java.time.Duration;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;


@RunWith(RobolectricTestRunner.class)
public class UiEdgeAutoScrollerTest {
    private DropDownListView list;
    private EdgeAutoScroller scroller;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.setupActivity(Activity.class);
        list = new DropDownListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, Collections.nCopies(50, "row")));
        activity.setContentView(list, new ViewGroup.LayoutParams(200, 500));
        scroller = new EdgeAutoScroller(list);
        scroller.enabled = true;
        list.setOnTouchListener(scroller);
        // Lets the first layout pass run, so the rows exist and getChildAt(0) in offset() has a
        // child to measure.
        idle(50);
    }

    /** Idles frame by frame, since the paused choreographer draws one frame per clock step. */
    private static void idle(long ms) {
        // Steps in whole 16 ms frames and rounds up: idle(50) runs steps at 0, 16, 32 and 48, so
        // it advances 64 ms in four frames.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private void touch(int action, float y) {
        // Down time and event time are both now, and x = 100 is the middle of the 200 px width, so
        // only the action and y differ between calls.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    private int offset() {
        // Assumes every row has the first child's height: first visible row 3, rows 48 px tall and
        // the top child at -10 give 3 * 48 + 10 = 154 px scrolled.
        return list.getFirstVisiblePosition() * list.getChildAt(0).getHeight() - list.getChildAt(0).getTop();
    }

    @Test
    public void heldNearBottomScrollsDownAfterTapTimeoutStopsOnLiftThenUpNearTop() {
        // A press at 480, 20 px above the bottom, must not move the list within half the tap
        // timeout, but must have scrolled down once 400 ms more have passed.
        touch(MotionEvent.ACTION_DOWN, 480);
        idle(EdgeAutoScroller.tapTimeout / 2);
        assertEquals(0, offset());
        idle(400);
        assertTrue(offset() > 0);
        // After the lift, 600 ms is given for the scroll to come to rest. The offset must then
        // hold for another 300 ms, with scrolling false.
        touch(MotionEvent.ACTION_UP, 480);
        idle(600);
        int stopped = offset();
        idle(300);
        assertEquals(stopped, offset());
        assertFalse(scroller.scrolling);

        // Pressing at 20, near the top, from the stopped position must scroll back up below it.
        touch(MotionEvent.ACTION_DOWN, 20);
        idle(400);
        assertTrue(offset() < stopped);
    }

    @Test
    public void middleAndEndsThatCannotScrollDoNotStart() {
        // Two downs with no up between them. The middle press may not scroll, and the top press
        // finds the list already at offset 0, so nothing may move in 500 ms.
        touch(MotionEvent.ACTION_DOWN, 250);
        touch(MotionEvent.ACTION_DOWN, 20);
        idle(500);
        assertEquals(0, offset());
        assertFalse(scroller.scrolling);

        // Selecting the last of the 50 rows moves the list to its end, so a later press near the
        // bottom has no room to scroll and must leave the offset as it was.
        list.setSelection(49);
        idle(50);
        int end = offset();
        touch(MotionEvent.ACTION_DOWN, 480);
        idle(500);
        assertEquals(end, offset());
        assertFalse(scroller.scrolling);
    }

    @Test
    public void liftBeforeTapTimeoutDoesNotScroll() {
        // The up follows the down with no time idled, inside the tap timeout, so the press never
        // turns into a scroll.
        touch(MotionEvent.ACTION_DOWN, 480);
        touch(MotionEvent.ACTION_UP, 480);
        idle(500);
        assertEquals(0, offset());
    }

    @Test
    public void speedIsClampedBetweenMinAndMaxAndGrowsNearerTheEdge() {
        // The bounds are read at index 1, the value that every call below passes as
        // computeVelocity's first argument.
        float min = scroller.aMinSpeed[1], max = scroller.aMaxSpeed[1];
        // Position 401 of 500 with a small last argument of 10 gives exactly the minimum. Position
        // 0 with a huge 1e6 gives exactly minus the maximum. So the speed is clamped on both sides
        // and is negative toward the top.
        assertEquals(min, scroller.computeVelocity(1, 401, 500, 10), 1e-6);
        assertEquals(-max, scroller.computeVelocity(1, 0, 500, 1e6f), 1e-6);
        // With the same last argument 2000, position 499, nearer the bottom edge, must be faster
        // than 420, while 250, the middle, gives exactly 0.
        assertTrue(scroller.computeVelocity(1, 499, 500, 2000) > scroller.computeVelocity(1, 420, 500, 2000));
        assertEquals(0, scroller.computeVelocity(1, 250, 500, 2000), 0);
    }

    @Test
    public void rampRisesToHalfThenFallsFromStopValue() {
        // The state's fields are set by hand to pin the curve, first for a rise counted from
        // startTime 1000.
        ScrollState s = scroller.state;
        s.startTime = 1000;
        s.lastUpdate = -1;
        // Before the start the value is 0, 250 ms after it 0.25, and 2000 ms after it still only
        // 0.5. So the rise is 1 per 1000 ms, capped at 0.5.
        assertEquals(0f, s.advance(900), 0);
        assertEquals(0.25f, s.advance(1250), 1e-6);
        assertEquals(0.5f, s.advance(3000), 1e-6);
        // With lastUpdate 2000, offset 0.5 and step 400, the value moves from the offset by 0.5
        // per step: 200 ms later it is 0.5 + 0.5 * 200 / 400 = 0.75, and at 600 ms, beyond the 400
        // ms step, it is held at 1.
        s.lastUpdate = 2000;
        s.offset = 0.5f;
        s.step = 400;
        assertEquals(0.75f, s.advance(2200), 1e-6);
        assertEquals(1f, s.advance(2600), 1e-6);
    }
}
