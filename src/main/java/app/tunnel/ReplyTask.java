/*
 * Answers a pending method-channel result with success(null). Both kinds behave the same:
 * DispatchTask's disconnect passes 0 and ConnectTask passes 1. Both callers post it to the
 * main-thread handler from the executor.
 */
package app.tunnel;

import io.flutter.plugin.common.MethodChannel;

// Answers a pending result with success(null).
public final class ReplyTask implements Runnable {
    public final int kind;
    public final MethodChannel.Result result;

    public ReplyTask(MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.result.success(null);
                return;
            default:
                this.result.success(null);
                return;
        }
    }
}
