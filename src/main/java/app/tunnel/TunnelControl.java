/*
 * Keeps the static state shared with ServiceResultReceiver: a running flag, a reply receiver bound
 * to the main looper, and two one-slot result queues. stopService asks SingBoxService to stop and
 * waits for its disconnect reply. The receiver fills startQueue with codes 1 and 2 and stopQueue
 * with code 3. stopService itself only clears and reads stopQueue.
 */
package app.tunnel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class TunnelControl {
    public static volatile boolean running;
    public static final ServiceResultReceiver replyReceiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
    public static final ArrayBlockingQueue startQueue = new ArrayBlockingQueue(1);
    public static final ArrayBlockingQueue stopQueue = new ArrayBlockingQueue(1);

    /**
     * Calling this on the main thread blocks the looper that delivers the reply, so the wait would
     * run the full 10 seconds.
     */
    public static void stopService(Context context) throws InterruptedException {
        Object obj;
        boolean z;
        boolean z2;
        Intrinsics.checkNotNullParameter(context, "context");
        // When the flag says stopped, the service list is checked too. The stop intent is sent
        // only if SingBoxService is found there.
        if (!running) {
            Object systemService = context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager activityManager = null;
            if (systemService instanceof ActivityManager) {
                activityManager = (ActivityManager) systemService;
            }
            if (activityManager == null) {
                z = false;
            } else {
                String name = SingBoxService.class.getName();
                try {
                    // Integer.MAX_VALUE asks for every running service. A failed call counts as
                    // not running.
                    List runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                    Intrinsics.checkNotNullExpressionValue(runningServices, "getRunningServices(...)");
                    z2 = false;
                    if (!runningServices.isEmpty()) {
                        Iterator it = runningServices.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            if (Intrinsics.areEqual(((ActivityManager.RunningServiceInfo) it.next()).service.getClassName(), name)) {
                                z2 = true;
                                break;
                            }
                        }
                    }
                    obj = Boolean.valueOf(z2);
                } catch (Throwable th) {
                    obj = ResultKt.createFailure(th);
                }
                Boolean bool = Boolean.FALSE;
                if (obj instanceof Result.Failure) {
                    obj = bool;
                }
                z = ((Boolean) obj).booleanValue();
            }
            if (!z) {
                return;
            }
        }
        // Clearing first keeps an old disconnect result from ending this wait early.
        stopQueue.clear();
        try {
            obj = context.startService(new Intent(context, SingBoxService.class).setAction("ir.velmetec.tunnel.STOP_SINGBOX").putExtra("ir.velmetec.tunnel.REPLY", replyReceiver));
        } catch (Throwable th2) {
            obj = ResultKt.createFailure(th2);
        }
        if (!(obj instanceof Result.Failure)) {
            // The result of poll is ignored. After 10 seconds without a reply, running is still
            // set to false. If startService threw, neither the wait nor the reset happens.
            stopQueue.poll(10L, TimeUnit.SECONDS);
            running = false;
        }
    }
}
