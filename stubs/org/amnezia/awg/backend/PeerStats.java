// Stand-in for the WireGuard library's per-peer statistics (AmneziaWG is not served here).
package org.amnezia.awg.backend;

public final class PeerStats {
    public final long rxBytes;
    public final long txBytes;
    /** Epoch milliseconds of the latest handshake, 0 when none yet. */
    public final Long lastHandshake;

    public PeerStats(long rxBytes, long txBytes, Long lastHandshake) {
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
        this.lastHandshake = lastHandshake;
    }
}
