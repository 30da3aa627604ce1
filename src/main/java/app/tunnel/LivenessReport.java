/*
 * Immutable value holding whether traffic is flowing, a detail message and optional received and
 * sent byte counts, with value-based equality and a readable string form.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class LivenessReport {
    public final boolean carriesTraffic;
    public final String detail;
    /**
     * May be null when the count is unknown; equals and hashCode both accept that.
     */
    public final Long rxBytes;
    public final Long txBytes;

    public LivenessReport(boolean carriesTraffic, String detail, Long rxBytes, Long txBytes) {
        this.carriesTraffic = carriesTraffic;
        this.detail = detail;
        this.rxBytes = rxBytes;
        this.txBytes = txBytes;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LivenessReport other)) return false;
        return carriesTraffic == other.carriesTraffic && Intrinsics.areEqual(detail, other.detail) && Intrinsics.areEqual(rxBytes, other.rxBytes) && Intrinsics.areEqual(txBytes, other.txBytes);
    }

    public int hashCode() {
        int result = Boolean.hashCode(carriesTraffic);
        // detail must be non-null here even though equals tolerates null, while null byte counts
        // contribute 0.
        result = 31 * result + detail.hashCode();
        result = 31 * result + (rxBytes == null ? 0 : rxBytes.hashCode());
        result = 31 * result + (txBytes == null ? 0 : txBytes.hashCode());
        return result;
    }

    public String toString() {
        return "Liveness(carriesTraffic=" + carriesTraffic + ", detail=" + detail + ", rxBytes=" + rxBytes + ", txBytes=" + txBytes + ")";
    }
}
