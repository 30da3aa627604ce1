/*
 * Tracks the system's default network and reports its underlying interface to the libbox listener.
 * Each ConnectivityManager callback funnels into update, passing whichever of capabilities or link
 * properties it already has and letting update ask the ConnectivityManager held by the
 * EngineHolder for the rest. update resolves the interface name to a positive index, skips
 * networks whose transport is VPN, and sends name, index and a metered flag. onLost sends an empty
 * name with index -1.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.Os;
import android.util.Log;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.net.NetworkInterface;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

import platform.EngineHolder;

public final class DefaultNetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final InterfaceUpdateListener listener;
    public final EngineHolder service;

    public DefaultNetworkMonitor(InterfaceUpdateListener interfaceUpdateListener, EngineHolder engineHolder) {
        this.listener = interfaceUpdateListener;
        this.service = engineHolder;
    }

    /**
     * Bit 2 of i drops the capabilities argument and bit 4 drops the link properties; whatever is
     * dropped is looked up again from the ConnectivityManager. For example, onCapabilitiesChanged
     * passes 4 (binary 100), so its capabilities are kept and the link properties are fetched.
     */
    public static void update(DefaultNetworkMonitor defaultNetworkMonitor, Network network, NetworkCapabilities networkCapabilities, LinkProperties linkProperties, int i) {
        Object obj;
        LinkProperties linkProperties2;
        Object obj2;
        if ((i & 2) != 0) {
            networkCapabilities = null;
        }
        if ((i & 4) != 0) {
            linkProperties = null;
        }
        ConnectivityManager connectivityManager = defaultNetworkMonitor.service.connectivityManager;
        if (linkProperties == null) {
            linkProperties2 = connectivityManager.getLinkProperties(network);
        } else {
            linkProperties2 = linkProperties;
        }
        // With no name yet, nothing is sent; a later link-properties callback can supply it.
        String interfaceName = linkProperties2 != null ? linkProperties2.getInterfaceName() : null;
        if (interfaceName == null) {
            Log.w("ExampleTunnel", "the default network has no interface name yet");
            return;
        }
        try {
            // getByName may return null or throw; both leave obj without a usable index, which
            // sends the code to the if_nametoindex fallback below.
            NetworkInterface byName = NetworkInterface.getByName(interfaceName);
            if (byName != null) {
                obj = Integer.valueOf(byName.getIndex());
            } else {
                obj = null;
            }
        } catch (Throwable th) {
            obj = ResultKt.createFailure(th);
        }
        if (obj instanceof Result.Failure) {
            obj = null;
        }
        Integer num = (Integer) obj;
        // The fallback also runs when the index is 0 or negative. A failed lookup counts as 0, and
        // 0 becomes null, so update logs and stops without notifying the listener.
        if (num == null || num.intValue() <= 0) {
            try {
                obj2 = Integer.valueOf(Os.if_nametoindex(interfaceName));
            } catch (Throwable th2) {
                obj2 = ResultKt.createFailure(th2);
            }
            if (obj2 instanceof Result.Failure) {
                obj2 = 0;
            }
            int intValue = ((Number) obj2).intValue();
            num = intValue > 0 ? Integer.valueOf(intValue) : null;
        }
        if (num == null) {
            Log.w("ExampleTunnel", "no index for the default interface " + interfaceName);
            return;
        }
        if (networkCapabilities == null) {
            networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        }
        boolean z = true;
        // A default network that has VPN transport is never reported. Missing capabilities do not
        // block the report.
        if (networkCapabilities == null || !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            Log.i("ExampleTunnel", "underlying interface is " + interfaceName + " (" + num + ")");
            InterfaceUpdateListener interfaceUpdateListener = defaultNetworkMonitor.listener;
            // Metered is true only when capabilities are present and lack NOT_METERED; null
            // capabilities report false. The fourth argument is always false.
            if (networkCapabilities == null || networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                z = false;
            }
            interfaceUpdateListener.updateDefaultInterface(interfaceName, num.intValue(), z, false);
        }
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        update(this, network, null, null, 6);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "capabilities");
        update(this, network, networkCapabilities, null, 4);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(linkProperties, "properties");
        update(this, network, null, linkProperties, 2);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        // An empty name with index -1 tells the listener there is no default interface.
        this.listener.updateDefaultInterface("", -1, false, false);
    }
}
