/*
 * Holds the latest TunnelSnapshot and fans it out to registered listeners on the main thread.
 */
package app.tunnel;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;

import kotlin.collections.CollectionsKt;

public abstract class SnapshotBus {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final LinkedHashSet listeners = new LinkedHashSet<>();
    /**
     * Declared volatile so task threads such as TaskRunnable read the most recent snapshot without
     * locking. It starts as IDLE.
     */
    public static volatile TunnelSnapshot snapshot = TunnelSnapshot.IDLE;

    // Listeners are copied under the lock and notified on the main thread.
    public static void publish(TunnelSnapshot snapshot) {
        // Stored before dispatch, so a listener that reads the field sees this snapshot or a newer
        // one.
        SnapshotBus.snapshot = snapshot;
        List snapshotListeners;
        LinkedHashSet linkedHashSet = listeners;
        synchronized (linkedHashSet) {
            // The copy is consistent only if code that changes the set locks on it too.
            snapshotListeners = CollectionsKt.toList(linkedHashSet);
        }
        mainHandler.post(new DispatchTask(3, snapshotListeners, snapshot));
    }
}
