/*
 * Answers a pending method-channel result with an error. Kind 0 reports disconnect_failed and any
 * other kind reports connect_failed. The exception's message is sent, or a fixed fallback text
 * when the message is null, so the error always carries a message.
 */
package app.tunnel;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReplyTask implements Runnable {
    /**
     * The disconnect path in DispatchTask passes 0, and ConnectTask passes 1.
     */
    public final int kind;
    public final MethodChannel.Result result;
    public final Exception error;

    public ErrorReplyTask(MethodChannel.Result result, Exception exc, int kind) {
        this.kind = kind;
        this.result = result;
        this.error = exc;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                String message = this.error.getMessage();
                if (message == null) message = "قطع اتصال ناموفق بود.";
                this.result.error("disconnect_failed", message, null);
                return;
            }
            default: {
                String message = this.error.getMessage();
                if (message == null) message = "اتصال برقرار نشد.";
                this.result.error("connect_failed", message, null);
                return;
            }
        }
    }
}
