/*
 * Immutable value recording whether a probe reached the internet, together with a detail message.
 */
package app.tunnel;

public final class ProbeOutcome {
    public final boolean reachedInternet;
    public final String detail;

    /**
     * Arguments come as detail then flag, the reverse of the field order.
     */
    public ProbeOutcome(String detail, boolean reachedInternet) {
        this.reachedInternet = reachedInternet;
        this.detail = detail;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProbeOutcome other)) return false;
        return reachedInternet == other.reachedInternet && kotlin.jvm.internal.Intrinsics.areEqual(detail, other.detail);
    }

    public int hashCode() {
        int result = Boolean.hashCode(reachedInternet);
        // detail must be non-null for hashing, although equals treats two nulls as equal.
        result = 31 * result + detail.hashCode();
        return result;
    }

    public String toString() {
        return "Outcome(reachedInternet=" + reachedInternet + ", detail=" + detail + ")";
    }
}
