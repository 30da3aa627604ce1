/*
 * Wraps one of two jobs in a Runnable, chosen by kind. Kind 0 runs a route-health check on a
 * TunnelManager for the generation held in value, and logs any throwable so it never escapes the
 * running thread. Any other kind forwards a system-UI visibility change to Flutter over the
 * platform channel, using bit 4 of value to pick the boolean it sends. All three fields are set
 * once in the constructor and only read in run().
 */
package app.tunnel;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;

import android.util.Log;

import java.util.Arrays;

// Merged runnables, selected by kind.
public final class BackgroundTask implements Runnable {
    /**
     * 0 selects the route-health check; every other value selects the system-UI callback.
     */
    public final int kind;
    public final Object target;
    /**
     * Holds the generation number for kind 0 and the visibility flags for the other kind.
     */
    public final int value;

    public BackgroundTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                TunnelManager tunnelManager = (TunnelManager) this.target;
                int generation = this.value;
                Object outcome;
                try {
                    tunnelManager.checkRouteHealth(generation);
                    outcome = kotlin.Unit.INSTANCE;
                } catch (Throwable e) {
                    outcome = kotlin.ResultKt.createFailure(e);
                }
                // The throwable is wrapped as a kotlin Result failure and then unwrapped, so only
                // a failed check reaches the log; on success e stays null and nothing is logged.
                Throwable e = outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
                if (e != null) {
                    Log.e("VelmetecTunnel", "route watch failed: " + e.getMessage(), e);
                }
                return;
            }
            default: {
                PlatformChannel platformChannel = ((PlatformPlugin.SystemUiVisibilityListener) this.target).plugin.platformChannel;
                // Bit 4 clear sends true and bit 4 set sends false. For example, value 6 has bit 4
                // set and sends false, while value 2 sends true.
                if ((this.value & 4) == 0) {
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                    return;
                } else {
                    platformChannel.channel.invokeMethod("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                    return;
                }
            }
        }
    }
}
