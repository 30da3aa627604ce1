/*
 * Routes one activity result to the waiting InternetPermissionCheck and reports whether the result
 * was consumed.
 */
package app.tunnel;

import android.content.Intent;

import ir.velmetec.velmetec.MainActivity;

import io.flutter.plugin.common.PluginRegistry;

/** Hands the result of request 31802 to the pending callback. */
public final class VpnPermissionResultHandler implements PluginRegistry.ActivityResultListener {
    public MainActivity activity;
    public InternetPermissionCheck pending;

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 31802) return false;
        InternetPermissionCheck action = this.pending;
        // Cleared before the call, so a repeated result for the same request cannot run the
        // callback twice.
        this.pending = null;
        // Only a result code of -1 counts as allowed; every other code is passed on as false.
        boolean allowed = resultCode == -1;
        if (action != null) action.apply(allowed);
        return true;
    }
}
