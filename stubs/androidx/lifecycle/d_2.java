// Stand-in for AndroidX's Lifecycle.Event.
package androidx.lifecycle;

public enum d_2 { ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY }
