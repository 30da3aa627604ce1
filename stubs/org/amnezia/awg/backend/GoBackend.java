// Stand-in for AmneziaWG's GoBackend, the userspace tunnel device (not served here). It keeps the
// tunnels it brings up in memory and moves no packets: each peer with an endpoint shakes hands when
// the tunnel comes up and again every two minutes, and its counters hold those handshakes' bytes.
package org.amnezia.awg.backend;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.secure.storage.SharedComponent;
import app.tunnel.TaskRunnable;
import org.amnezia.awg.config.WireGuardConfig;
import org.amnezia.awg.crypto.PeerKey;

public final class GoBackend {
    private static final long REKEY_MS = 120_000;
    private static final Map<Integer, Object[]> DEVICES = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();

    private final Context context;
    public volatile SharedComponent currentTunnel;
    public volatile int currentTunnelHandle = -1;
    public volatile Thread statusJob;
    public volatile WireGuardConfig currentConfig;

    public GoBackend(Context context) {
        this.context = context;
    }

    /** State 3 brings the tunnel up with the config (replacing any other), 1 brings it down. */
    public synchronized void control(int state, SharedComponent tunnel, WireGuardConfig config) throws Exception {
        if (state == 1) {
            if (tunnel == currentTunnel) {
                DEVICES.remove(currentTunnelHandle);
                Thread job = statusJob;
                if (job != null) job.interrupt();
                currentTunnel = null;
                currentTunnelHandle = -1;
                currentConfig = null;
            }
            return;
        }
        if (state != 3 || config == null) throw new IllegalArgumentException("state " + state + " needs a config");
        if (android.net.VpnService.prepare(context) != null) throw new IllegalStateException("VPN permission not granted");
        if (currentTunnel != null) control(1, currentTunnel, null);
        int handle = HANDLES.incrementAndGet();
        DEVICES.put(handle, new Object[] {config, System.currentTimeMillis()});
        currentTunnel = tunnel;
        currentTunnelHandle = handle;
        currentConfig = config;
        statusJob = new Thread(new TaskRunnable(3, this), "awg-status");
        statusJob.start();
    }

    /** The device's UAPI "get" answer, or null for an unknown handle. */
    public static String awgGetConfig(int handle) {
        Object[] device = DEVICES.get(handle);
        if (device == null) return null;
        WireGuardConfig config = (WireGuardConfig) device[0];
        long up = (Long) device[1];
        StringBuilder uapi = new StringBuilder("private_key=")
                .append(PeerKey.fromBase64(config.iface.get("privatekey")).toHex())
                .append("\nlisten_port=").append(config.iface.getOrDefault("listenport", "0")).append('\n');
        for (Map<String, String> peer : config.peers) {
            String endpoint = peer.get("endpoint");
            // A peer without an endpoint always shows zero handshakes and zero bytes here. On a
            // real device, the other side can still start a handshake toward that peer.
            long handshakes = endpoint == null ? 0 : (System.currentTimeMillis() - up) / REKEY_MS + 1;
            long last = handshakes == 0 ? 0 : up + (handshakes - 1) * REKEY_MS;
            uapi.append("public_key=").append(PeerKey.fromBase64(peer.get("publickey")).toHex()).append('\n');
            if (endpoint != null) uapi.append("endpoint=").append(endpoint).append('\n');
            uapi.append("last_handshake_time_sec=").append(last / 1000)
                    .append("\nlast_handshake_time_nsec=").append(last % 1000 * 1_000_000)
                    .append("\nrx_bytes=").append(92 * handshakes)
                    .append("\ntx_bytes=").append(148 * handshakes)
                    .append("\npersistent_keepalive_interval=").append(peer.getOrDefault("persistentkeepalive", "0"))
                    .append('\n');
            for (String ip : peer.getOrDefault("allowedips", "").split(","))
                if (!ip.isBlank()) uapi.append("allowed_ip=").append(ip.trim()).append('\n');
        }
        return uapi.toString();
    }

    /** Per-peer stats read from the UAPI text; empty when the tunnel is not the one up. */
    public BackendStatus status(SharedComponent tunnel) {
        BackendStatus status = new BackendStatus();
        String uapi = tunnel == currentTunnel ? awgGetConfig(currentTunnelHandle) : null;
        if (uapi == null) return status;
        PeerKey key = null;
        long[] v = new long[4];
        for (String line : (uapi + "public_key=").split("\n")) {
            String name = line.substring(0, line.indexOf('=')), value = line.substring(line.indexOf('=') + 1);
            if (name.equals("public_key")) {
                if (key != null) status.peers.put(key, new PeerStats(v[0], v[1], v[2] * 1000 + v[3] / 1_000_000));
                key = value.isEmpty() ? null : PeerKey.fromHex(value);
                v = new long[4];
            } else {
                int i = java.util.List.of("rx_bytes", "tx_bytes", "last_handshake_time_sec", "last_handshake_time_nsec").indexOf(name);
                if (i >= 0) v[i] = Long.parseLong(value);
            }
        }
        return status;
    }

    /** The VPN service the tunnels run in. */
    public static class VpnService extends android.net.VpnService {
    }
}
