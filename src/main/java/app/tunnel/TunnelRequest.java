package app.tunnel;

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
        if (!O0.g_2.a(displayName, other.displayName)) {
            return false;
        }
        if (!O0.g_2.a(protocol, other.protocol)) {
            return false;
        }
        if (!O0.g_2.a(routeEndpoint, other.routeEndpoint)) {
            return false;
        }
        if (!O0.g_2.a(profileId, other.profileId)) {
            return false;
        }
        if (!O0.g_2.a(profile, other.profile)) {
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
