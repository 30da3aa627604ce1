/*
 * Tracks the single network callback registered on the ConnectivityManager so that stop can
 * unregister it later.
 */
package platform;

import android.net.ConnectivityManager;

import app.tunnel.DefaultNetworkMonitor;

/**
 * The sing-box service's network holder: the ConnectivityManager and the default-interface monitor
 * currently registered on it.
 */
public final class EngineHolder {
    public final ConnectivityManager connectivityManager;
    public volatile DefaultNetworkMonitor monitor;

    public EngineHolder(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    /** Unregisters the current monitor, if there is one. */
    public synchronized void stop() {
        DefaultNetworkMonitor current = monitor;
        // The field is cleared before unregistering. A second stop, serialized by the lock, then
        // finds null and does nothing, so one callback is never unregistered twice.
        monitor = null;
        if (current != null) {
            connectivityManager.unregisterNetworkCallback(current);
        }
    }
}
