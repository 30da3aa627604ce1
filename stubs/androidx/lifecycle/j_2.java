// Stand-in for AndroidX's LifecycleRegistry: `a` handles an event; it keeps the events handled.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class j_2 {
    public final List<d_2> events = new ArrayList<>();

    public void a(d_2 event) {
        events.add(event);
    }
}
