// Stand-in for AndroidX's ProcessLifecycleOwner (lifecycle-process is served only as an AAR): its
// started and resumed counters, whether pause and stop were sent, and its registry.
package androidx.lifecycle;

public class ProcessLifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent;
    public boolean stopSent;
    public final LifecycleRegistry registry = new LifecycleRegistry();
}
