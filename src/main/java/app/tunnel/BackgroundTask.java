package app.tunnel;

import N.P_2;

import android.util.Log;

import java.util.Arrays;

// Merged runnables, selected by kind.
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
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
                // A route watch failure is only logged and nothing is rethrown, so the thread
                // running this task ends normally.
                try {
                    tunnelManager.checkRouteHealth(generation);
                    outcome = kotlin.Unit.INSTANCE;
                } catch (Throwable e) {
                    outcome = kotlin.ResultKt.createFailure(e);
                }
                Throwable e = outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null;
                if (e != null) {
                    Log.e("VelmetecTunnel", "route watch failed: " + e.getMessage(), e);
                }
                return;
            }
            default: {
                P_2 methodCall = ((io.flutter.plugin.platform.d_2) this.target).b.b;
                // When bit 4 of value is clear the channel receives true, otherwise false.
                if ((this.value & 4) == 0) {
                    ((t0.h_2) methodCall.g).a("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.TRUE}), null);
                    return;
                } else {
                    ((t0.h_2) methodCall.g).a("SystemChrome.systemUIChange", Arrays.asList(new Boolean[]{Boolean.FALSE}), null);
                    return;
                }
            }
        }
    }
}
