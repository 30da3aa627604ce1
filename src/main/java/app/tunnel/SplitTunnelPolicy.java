/*
 * Immutable split-tunnel setting: a mode string plus lists of package names and routes, compared
 * by value.
 */
package app.tunnel;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SplitTunnelPolicy {
    public final String mode;
    public final List packageNames;
    public final List routes;

    public SplitTunnelPolicy(String mode, List packageNames, List routes) {
        this.mode = mode;
        // The lists are stored as given, so later changes by the caller show up here and in
        // equality.
        this.packageNames = packageNames;
        this.routes = routes;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SplitTunnelPolicy other)) return false;
        return Intrinsics.areEqual(mode, other.mode) && Intrinsics.areEqual(packageNames, other.packageNames) && Intrinsics.areEqual(routes, other.routes);
    }

    public int hashCode() {
        // Unlike equals, hashing requires mode and both lists to be non-null.
        int result = mode.hashCode();
        result = 31 * result + packageNames.hashCode();
        result = 31 * result + routes.hashCode();
        return result;
    }

    public String toString() {
        return "SplitPolicy(mode=" + mode + ", packageNames=" + packageNames + ", routes=" + routes + ")";
    }
}
