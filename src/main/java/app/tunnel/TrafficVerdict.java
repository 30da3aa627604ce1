package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

/**
 * Traffic verdict with a detail text. Two verdicts are equal when both fields match.
 */
public final class TrafficVerdict {
    public final boolean carriesTraffic;
    public final String detail;

    public TrafficVerdict(String detail, boolean carriesTraffic) {
        this.carriesTraffic = carriesTraffic;
        this.detail = detail;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TrafficVerdict other)) return false;
        return carriesTraffic == other.carriesTraffic && Intrinsics.areEqual(detail, other.detail);
    }

    public int hashCode() {
        int result = Boolean.hashCode(carriesTraffic);
        // detail must be non-null here; only equals accepts null.
        result = 31 * result + detail.hashCode();
        return result;
    }

    public String toString() {
        return "Verdict(carriesTraffic=" + carriesTraffic + ", detail=" + detail + ")";
    }
}
