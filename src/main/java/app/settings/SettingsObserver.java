package app.settings;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import app.cursor.CursorHolder;

import app.data.RefreshState;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge;

import app.secure.storage.TunnelServiceController;

/**
 * One observer type serves three targets picked by kind: 0 a CursorHolder, 1 a RefreshState, 2 an
 * AccessibilityBridge. Target must match kind, or the casts in onChange throw ClassCastException.
 */
public final class SettingsObserver extends ContentObserver {
    public final int kind;
    public final Object target;

    public SettingsObserver(Object obj, Handler handler, int i) {
        super(handler);
        this.kind = i;
        this.target = obj;
    }

    @Override
    public boolean deliverSelfNotifications() {
        // Kinds 0 and 1 also get changes that this observer's own code triggered.
        switch (this.kind) {
            case 0:
                return true;
            case 1:
                return true;
            default:
                return super.deliverSelfNotifications();
        }
    }

    @Override
    public final void onChange(boolean z) {
        switch (this.kind) {
            case 0:
                CursorHolder cursorHolder = (CursorHolder) this.target;
                // Requery is skipped when the holder is inactive or the cursor is missing or
                // closed; requeried keeps the last result.
                if (cursorHolder.active && cursorHolder.cursor != null && !cursorHolder.cursor.isClosed()) {
                    cursorHolder.requeried = cursorHolder.cursor.requery();
                }
                return;
            case 1:
                super.onChange(z);
                RefreshState refreshState = (RefreshState) this.target;
                // Refresh runs only while something is pending.
                if (refreshState.pending != null) {
                    refreshState.refresh();
                    return;
                }
                return;
            default:
                onChange(z, null);
                return;
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    public SettingsObserver(CursorHolder cursorHolder) {
        super(new Handler());
        this.kind = 0;
        this.target = cursorHolder;
    }

    @Override
    public void onChange(boolean z, Uri uri) {
        switch (this.kind) {
            case 2:
                AccessibilityBridge bridge = (AccessibilityBridge) this.target;
                // While the bridge is released, a change is ignored and FlutterJNI gets nothing.
                if (!bridge.isReleased) {
                    boolean z2 = false;
                    // A scale of exactly 0 sets flag bit 4. Any other value clears it with &= -5
                    // (~4), as does a missing setting, which reads as 1.0. Other bits are kept.
                    if (Settings.Global.getFloat(bridge.contentResolver, "transition_animation_scale", 1.0f) == 0.0f) {
                        z2 = true;
                    }
                    if (z2) {
                        bridge.accessibilityFeatureFlags |= 4;
                    } else {
                        bridge.accessibilityFeatureFlags &= -5;
                    }
                    // All the flags are sent on every change, not only bit 4.
                    TunnelServiceController tunnelServiceController = bridge.accessibilityChannel;
                    int i = bridge.accessibilityFeatureFlags;
                    FlutterJNI flutterJNI = (FlutterJNI) tunnelServiceController.jni;
                    flutterJNI.setAccessibilityFeatures(i);
                    return;
                }
                return;
            default:
                super.onChange(z, uri);
                return;
        }
    }
}
