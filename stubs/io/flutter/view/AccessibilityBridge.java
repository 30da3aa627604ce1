// Stand-in for Flutter's accessibility bridge: whether it is released (setting changes are then
// ignored), the content resolver, the accessibility feature flags, and the controller holding the
// engine's FlutterJNI; with its string attributes.
package io.flutter.view;

import android.content.ContentResolver;

import app.secure.storage.TunnelServiceController;

public class AccessibilityBridge {
    public boolean isReleased;
    public ContentResolver contentResolver;
    public int accessibilityFeatureFlags;
    public TunnelServiceController accessibilityChannel;

    /** The attribute types, in the engine's order. */
    public enum StringAttributeType { SPELLOUT, LOCALE }

    /** A string attribute over [start, end). */
    public static class StringAttribute {
        public int start;
        public int end;
        public StringAttributeType type;
    }

    /** A locale string attribute: its language tag. */
    public static class LocaleStringAttribute extends StringAttribute {
        public String locale;
    }
}
