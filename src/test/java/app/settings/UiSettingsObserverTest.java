/*
 * Tests three roles of SettingsObserver, chosen by the last constructor argument. Role 2 pushes
 * accessibility flags to FlutterJNI when the transition animation scale changes. Role 0 requeries
 * a held cursor, and role 1 runs a pending refresh. Each test calls onChange directly and checks
 * the effect.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.MatrixCursor;
import android.provider.Settings;

import app.cursor.CursorHolder;
import app.data.RefreshState;
import app.secure.storage.TunnelServiceController;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UiSettingsObserverTest {
    @Test
    public void zeroAnimationScaleSetsBitFourAndSendsAllFlags() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        AccessibilityBridge bridge = new AccessibilityBridge();
        bridge.contentResolver = resolver;
        // Flags 1 and 8 start set, and only bit 4 should follow the animation setting.
        bridge.accessibilityFeatureFlags = 1 | 8;
        bridge.accessibilityChannel = new TunnelServiceController(app);
        FlutterJNI jni = new FlutterJNI();
        // The observer sends its flags through this jni field of the controller.
        bridge.accessibilityChannel.jni = jni;
        SettingsObserver observer = new SettingsObserver(bridge, null, 2);

        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        observer.onChange(false);
        // Scale 0 adds bit 4: 1 | 4 | 8 = 13.
        assertEquals(1 | 4 | 8, jni.accessibilityFeatures);
        Settings.Global.putFloat(resolver, "transition_animation_scale", 1f);
        observer.onChange(false);
        // Scale 1 clears bit 4 and leaves 1 and 8 as they were.
        assertEquals(1 | 8, jni.accessibilityFeatures);

        bridge.isReleased = true;
        Settings.Global.putFloat(resolver, "transition_animation_scale", 0f);
        observer.onChange(false);
        // Once the bridge is released, changes are ignored and the flags stay at 9.
        assertEquals(1 | 8, jni.accessibilityFeatures);
    }

    @Test
    public void cursorIsRequeriedOnlyWhileActiveAndOpen() {
        CursorHolder holder = new CursorHolder();
        holder.cursor = new MatrixCursor(new String[]{"a"});
        SettingsObserver observer = new SettingsObserver(holder, null, 0);
        observer.onChange(false);
        // The holder is inactive, so there is no requery even though the cursor is open.
        assertFalse(holder.requeried);
        holder.active = true;
        observer.onChange(false);
        assertTrue(holder.requeried);
        holder.requeried = false;
        holder.cursor.close();
        observer.onChange(false);
        // The cursor is closed, so there is no requery even while the holder is active.
        assertFalse(holder.requeried);
        assertTrue(observer.deliverSelfNotifications());
    }

    @Test
    public void refreshRunsOnlyWhilePending() {
        RefreshState state = new RefreshState();
        SettingsObserver observer = new SettingsObserver(state, null, 1);
        // With pending null, refresh() would throw, so this onChange passing shows the observer
        // checks pending first.
        observer.onChange(false);
        AtomicInteger runs = new AtomicInteger();
        state.pending = runs::incrementAndGet;
        observer.onChange(true);
        // A self change still runs the pending task, exactly once.
        assertEquals(1, runs.get());
    }
}
