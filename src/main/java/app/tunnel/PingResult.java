/*
 * Immutable value for one probe of a host: the sample count, the host and the replies, compared by
 * value.
 */
package app.tunnel;

import java.util.List;

public final class PingResult {
    public final String host;
    public final int samples;
    public final Object replies;

    /**
     * The argument order is samples before host, which differs from the field order.
     */
    public PingResult(int samples, String host, List replies) {
        this.host = host;
        this.samples = samples;
        this.replies = replies;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PingResult other)) return false;
        // host and replies must be non-null, as both equals and hashCode call methods on them.
        return host.equals(other.host) && samples == other.samples && replies.equals(other.replies);
    }

    public int hashCode() {
        int result = host.hashCode();
        result = 31 * result + Integer.hashCode(samples);
        result = 31 * result + replies.hashCode();
        return result;
    }

    public String toString() {
        return "Result(host=" + host + ", samples=" + samples + ", replies=" + replies + ")";
    }
}
