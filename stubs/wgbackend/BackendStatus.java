// Stand-in for the WireGuard library's tunnel statistics (AmneziaWG is not served here).
package wgbackend;

import java.util.HashMap;

import wgcrypto.PeerKey;

public final class BackendStatus {
    public final HashMap<PeerKey, PeerStats> peers = new HashMap<>();
}
