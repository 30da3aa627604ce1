// Stand-in for AndroidX's LifecycleRegistry (lifecycle-runtime is served only as an AAR): it keeps
// the events handled.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry {
    public final List<Lifecycle.Event> events = new ArrayList<>();

    public void handleLifecycleEvent(Lifecycle.Event event) {
        // Only records the event; AndroidX's registry changes its state and notifies its
        // observers.
        events.add(event);
    }
}
