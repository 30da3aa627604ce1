package app.tunnel;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Request to bring the tunnel up.
 *
 * @property serverId      Id of the server being connected.
 * @property displayName   Server name.
 * @property protocol      Protocol identifier that selects the tunnel engine.
 * @property routeEndpoint Route metadata for the engine.
 * @property profileId     Id of the engine profile for this config.
 * @property profile       Per-application routing: which apps go through the tunnel.
 */
public final class TunnelRequest {
    public final int serverId;
    public final String displayName;
    public final String protocol;
    public final String routeEndpoint;
    public final String profileId;
    public final SplitTunnelPolicy profile;

    public TunnelRequest(int serverId, String displayName, String protocol, String routeEndpoint, String profileId,
            SplitTunnelPolicy profile) {
        this.serverId = serverId;
        this.displayName = displayName;
        this.protocol = protocol;
        this.routeEndpoint = routeEndpoint;
        this.profileId = profileId;
        this.profile = profile;
    }

    /**
     * Reads the connect call's map: serverId, displayName, protocol, routeEndpoint, profileId and
     * profile {mode, packageNames, routes}. Missing strings and lists read as empty.
     */
    public static TunnelRequest fromMap(Map map) {
        Map profile = map.get("profile") instanceof Map ? (Map) map.get("profile") : Collections.emptyMap();
        return new TunnelRequest(((Number) map.get("serverId")).intValue(), text(map, "displayName"),
                text(map, "protocol"), text(map, "routeEndpoint"), text(map, "profileId"),
                new SplitTunnelPolicy(text(profile, "mode"), list(profile, "packageNames"), list(profile, "routes")));
    }

    private static String text(Map map, String key) {
        Object value = map.get(key);
        return value == null ? "" : value.toString();
    }

    private static List list(Map map, String key) {
        Object value = map.get(key);
        return value instanceof List ? (List) value : Collections.emptyList();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TunnelRequest)) {
            return false;
        }
        TunnelRequest other = (TunnelRequest) o;
        if (serverId != other.serverId) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(displayName, other.displayName)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(protocol, other.protocol)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(routeEndpoint, other.routeEndpoint)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(profileId, other.profileId)) {
            return false;
        }
        if (!kotlin.jvm.internal.Intrinsics.areEqual(profile, other.profile)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Every field is dereferenced, so hashCode throws NullPointerException if any string or
        // the profile is null.
        int result = Integer.hashCode(serverId) * 31;
        result = (displayName.hashCode() + result) * 31;
        result = (protocol.hashCode() + result) * 31;
        result = (routeEndpoint.hashCode() + result) * 31;
        result = (profileId.hashCode() + result) * 31;
        return profile.hashCode() + result;
    }

    @Override
    public final String toString() {
        // Only the server id and protocol are printed. The name, endpoint, profile id and split
        // policy stay out of logs.
        return "TunnelRequest(server=" + serverId + ", protocol=" + protocol + ", config=<redacted>)";
    }
}
