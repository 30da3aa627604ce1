/*
 * Checks small runnable dispatchers and SerialExecutor under Robolectric. Each UiTask,
 * TaskRunnable, DispatchTask or BackgroundTask gets an integer that selects a step and a target
 * object; it is run directly on the test thread, and the test then reads fields on the target to
 * see which step ran. The executor test instead uses a real thread pool and watches both order and
 * overlap.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.DropDownListView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.FastScroller;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import concurrent.SerialExecutor;
import engine.InitTask;
import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import securestorage.MainThreadResult;

@RunWith(RobolectricTestRunner.class)
public class UiRunnablesTest {
    @Test
    public void serialExecutorRunsTasksOnceEachInOrderNeverTwoAtOnce() throws Exception {
        // Four pool threads would let the tasks overlap unless SerialExecutor holds each one back
        // until the previous task ends.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        SerialExecutor serial = new SerialExecutor(pool);
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        AtomicInteger active = new AtomicInteger(), most = new AtomicInteger();
        CountDownLatch done = new CountDownLatch(3);
        for (int i = 1; i <= 3; i++) {
            int n = i;
            serial.execute(() -> {
                // Records the peak number of tasks running at once; it must stay 1.
                most.accumulateAndGet(active.incrementAndGet(), Math::max);
                try {
                    // The sleep widens the window in which overlapping tasks would show.
                    Thread.sleep(30);
                } catch (InterruptedException ignored) {
                }
                order.add(n);
                active.decrementAndGet();
                done.countDown();
            });
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The extra wait lets a task that ran twice add to order before the list is compared, so
        // "once each" is checked as well as order.
        Thread.sleep(100);
        pool.shutdown();
        assertEquals(Arrays.asList(1, 2, 3), order);
        assertEquals(1, most.get());
    }

    @Test
    public void eachRunnableDoesItsStepOnItsTarget() {
        FastScroller scroller = new FastScroller();
        // In state 0 step 2 leaves the animator idle; in state 2 it moves to state 3 and starts
        // the animator with a 500 ms duration.
        scroller.mAnimationState = 0;
        new UiTask(2, scroller).run();
        assertFalse(scroller.mShowHideAnimator.isStarted());
        scroller.mAnimationState = 2;
        new UiTask(2, scroller).run();
        assertEquals(Arrays.asList(3, 500L, true), Arrays.asList(scroller.mAnimationState, scroller.mShowHideAnimator.getDuration(), scroller.mShowHideAnimator.isStarted()));

        StaggeredGridLayoutManager grid = new StaggeredGridLayoutManager();
        // Step 4 runs one gap check on the grid.
        new UiTask(4, grid).run();
        assertEquals(1, grid.gapChecks);

        Application app = RuntimeEnvironment.getApplication();
        DropDownListView list = new DropDownListView(app);
        list.mResolveHoverRunnable = () -> { };
        // Step 5 clears the pending hover runnable.
        new UiTask(5, list).run();
        assertNull(list.mResolveHoverRunnable);

        Toolbar toolbar = new Toolbar();
        // The first run has no menu view and must not throw; the second, with a presenter, shows
        // the overflow.
        new UiTask(6, toolbar).run();
        toolbar.mMenuView = new ActionMenuView();
        toolbar.mMenuView.mPresenter = new ActionMenuPresenter();
        new UiTask(6, toolbar).run();
        assertTrue(toolbar.mMenuView.mPresenter.overflowShown);

        ProcessLifecycleOwner process = new ProcessLifecycleOwner();
        // While the resumed counter is 1, step 2 sends no events; at 0 it sends ON_PAUSE and then
        // ON_STOP and marks the stop as sent.
        process.resumedCounter = 1;
        new TaskRunnable(2, process).run();
        assertTrue(process.registry.events.isEmpty());
        process.resumedCounter = 0;
        new TaskRunnable(2, process).run();
        assertEquals(Arrays.asList(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), process.registry.events);
        assertTrue(process.stopSent);

        AtomicInteger finished = new AtomicInteger();
        // Step 4 calls the callback exactly once.
        new TaskRunnable(4, (callback.ResultCallback2) finished::incrementAndGet).run();
        assertEquals(1, finished.get());
        io.flutter.plugin.platform.j_2 view = new io.flutter.plugin.platform.j_2();
        // Step 5 sets value on j_2 to false.
        new TaskRunnable(5, view).run();
        assertEquals(false, view.value);
        // Step 7 prefetches fonts through the owner's flutterJNI.
        InitTask init = new InitTask(new InitTask.Loader());
        new TaskRunnable(7, init).run();
        assertTrue(init.owner.flutterJNI.fontManagerPrefetched);

        List<Object> answers = new ArrayList<>();
        MainThreadResult forwarding = new MainThreadResult();
        forwarding.delegate = new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void error(String code, String message, Object details) {
            }

            @Override
            public void notImplemented() {
            }
        };
        // Step 5 passes "ok" on to the delegate's success.
        new DispatchTask(5, forwarding, "ok").run();
        assertEquals(Collections.singletonList("ok"), answers);
        TextView text = new TextView(app);
        // Step 6 hands the typeface to onFontRetrieved, which sets it on the TextView.
        new DispatchTask(6, new ResourcesCompat.FontCallback() {
            @Override
            public void onFontRetrieved(Typeface typeface) {
                text.setTypeface(typeface);
            }
        }, Typeface.MONOSPACE).run();
        assertEquals(Typeface.MONOSPACE, text.getTypeface());
    }

    @Test
    public void systemChromeStepSendsWhetherBitFourIsClear() {
        BinaryMessenger messenger = new BinaryMessenger();
        List<Object> sent = new ArrayList<>();
        // Records the arguments of each method call that arrives on the flutter/platform channel.
        messenger.dartHandlers.put("flutter/platform", (message, reply) -> sent.add(StandardMethodCodec.INSTANCE.decodeMethodCall(message).arguments));
        PlatformPlugin.SystemUiVisibilityListener listener = new PlatformPlugin.SystemUiVisibilityListener();
        listener.plugin = new PlatformPlugin();
        listener.plugin.platformChannel = new PlatformChannel();
        listener.plugin.platformChannel.channel = new MethodChannel(messenger, "flutter/platform");
        // Visibility 2 has bit value 4 clear, so true is sent; visibility 4 has it set, so false
        // is sent.
        new BackgroundTask(listener, 2, 1).run();
        new BackgroundTask(listener, 4, 1).run();
        // Channel sends reach the handler only once the main looper runs.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(List.of(true), List.of(false)), sent);
    }
}
