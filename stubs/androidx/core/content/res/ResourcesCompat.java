// Stand-in for AndroidX's ResourcesCompat, here only its font callback, which AppCompat's text
// helper implements to apply the retrieved typeface to its text view.
package androidx.core.content.res;

import android.graphics.Typeface;

public final class ResourcesCompat {
    private ResourcesCompat() {
    }

    public abstract static class FontCallback {
        /**
         * AndroidX's callback also declares onFontRetrievalFailed(int), which this one lacks.
         */
        public abstract void onFontRetrieved(Typeface typeface);
    }
}
