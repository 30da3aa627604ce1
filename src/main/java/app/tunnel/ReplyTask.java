package app.tunnel;

// Answers a pending result with success(null).
public final class ReplyTask implements Runnable {
    public final int kind;
    public final d0.j_2 result;

    public ReplyTask(d0.j_2 result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        // Both kinds reply success with null. Kind 0 follows a disconnect and kind 1 a connect.
        switch (this.kind) {
            case 0:
                this.result.d(null);
                return;
            default:
                d0.j_2 result = this.result;
                result.d(null);
                return;
        }
    }
}
