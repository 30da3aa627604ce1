package app.tunnel;

/** Process-wide holder for the single [TunnelManager]. */
public final class TunnelManagerHolder {
    /**
     * Volatile, so a manager assigned on one thread is seen by others. It is null until assigned.
     */
    public static volatile TunnelManager manager;
    public static final TunnelManagerHolder INSTANCE = new TunnelManagerHolder();

    private TunnelManagerHolder() {
    }
}
