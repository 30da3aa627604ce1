// Stand-in for the WireGuard library's tunnel statistics (AmneziaWG is not served here).
package org.amnezia.awg.backend;

import java.util.HashMap;

import org.amnezia.awg.crypto.PeerKey;

public final class BackendStatus {
    public final HashMap<PeerKey, PeerStats> peers = new HashMap<>();
}
