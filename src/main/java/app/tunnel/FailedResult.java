/*
 * Wraps a failure message as a TunnelResult value whose equality, hash code and text all come from
 * that message alone.
 */
package app.tunnel;

import kotlin.jvm.internal.Intrinsics;

public final class FailedResult implements TunnelResult {
    public final String message;

    public FailedResult(String str) {
        this.message = str;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FailedResult)) {
            return false;
        }
        return Intrinsics.areEqual(this.message, ((FailedResult) obj).message);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Unlike equals, which compares through areEqual, this dereferences message, so a null
        // message throws here.
        return this.message.hashCode();
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Failed(message=" + this.message + ")";
    }
}
