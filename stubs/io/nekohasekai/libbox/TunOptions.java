// Stand-in for sing-box's libbox (Go mobile library): the tunnel options read from a `tun` inbound.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class has no getters for excluded packages or for the HTTP proxy, though libbox's
 * TunOptions offers both, so code that calls them cannot compile against this stub.
 */
public final class TunOptions {
    private final JSONObject tun;

    TunOptions(JSONObject tun) {
        this.tun = tun;
    }

    public int getMtu() {
        return tun.optInt("mtu", 9000);
    }

    public boolean getAutoRoute() {
        return tun.optBoolean("auto_route");
    }

    public RoutePrefixIterator getInet4Address() {
        return prefixes("address", false);
    }

    public RoutePrefixIterator getInet6Address() {
        return prefixes("address", true);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return prefixes("route_address", false);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return prefixes("route_address", true);
    }

    /** Ranges would come from rule sets, which this stand-in does not load: always empty. */
    public RoutePrefixIterator getInet4RouteRange() {
        return prefixes(null, false);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return prefixes(null, true);
    }

    /** DNS is answered inside the tunnel, on the address after the first IPv4 one; none throws. */
    public StringBox getDNSServerAddress() throws Exception {
        RoutePrefixIterator v4 = getInet4Address();
        if (!v4.hasNext()) throw new IllegalStateException("no IPv4 address on the tun inbound");
        byte[] bytes = InetAddress.getByName(v4.next().address()).getAddress();
        bytes[3]++;
        return new StringBox(InetAddress.getByAddress(bytes).getHostAddress());
    }

    /** The allowed packages, or null when the inbound names none. */
    public StringIterator getIncludePackage() {
        JSONArray names = tun.optJSONArray("include_package");
        if (names == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < names.length(); i++) list.add(names.optString(i));
        Iterator<String> it = list.iterator();
        return new StringIterator() {
            public int len() { return list.size(); }
            public boolean hasNext() { return it.hasNext(); }
            public String next() { return it.next(); }
        };
    }

    private RoutePrefixIterator prefixes(String key, boolean v6) {
        List<RoutePrefix> list = new ArrayList<>();
        JSONArray values = key == null ? null : tun.optJSONArray(key);
        for (int i = 0; values != null && i < values.length(); i++) {
            String cidr = values.optString(i);
            if (cidr.contains(":") == v6) list.add(new RoutePrefix(cidr));
        }
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public RoutePrefix next() { return it.next(); }
        };
    }
}
