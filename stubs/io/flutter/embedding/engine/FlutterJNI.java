// Stand-in for the Flutter engine's native interface (the engine is not served by any registry):
// it keeps what the app hands the engine and logs what the engine would log.
package io.flutter.embedding.engine;

import android.util.Log;

public class FlutterJNI {
    public int accessibilityFeatures;
    public boolean fontManagerPrefetched;

    /** The engine's log sink. */
    public static void a(String message) {
        Log.i("flutter", message);
    }

    /**
     * Only stores the flags, where the real engine passes them on to native code.
     */
    public void setAccessibilityFeatures(int flags) {
        accessibilityFeatures = flags;
    }

    public void prefetchDefaultFontManager() {
        fontManagerPrefetched = true;
    }
}
