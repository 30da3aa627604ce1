/*
 * Immutable snapshot of a tunnel's traffic counters and latest handshake value, compared and
 * hashed by all three nullable fields. When an engine has no figures, it returns an instance with
 * every field null.
 */
package app.secure.storage;

import kotlin.jvm.internal.Intrinsics;

public final class EngineStats {
   public final Long rxBytes;
   public final Long txBytes;
   /**
    * Set by WireGuardEngine to the largest positive peer handshake value. It is null when no peer
    * reports one, and the unit is whatever PeerStats uses.
    */
   public final Long lastHandshake;

   public EngineStats(Long rxBytes, Long txBytes, Long lastHandshake) {
      super();
      this.rxBytes = rxBytes;
      this.txBytes = txBytes;
      this.lastHandshake = lastHandshake;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof EngineStats)) {
         return false;
      } else {
         EngineStats stats = (EngineStats)other;
         // Intrinsics.areEqual treats two nulls as equal, so two all-null snapshots compare equal.
         if (!Intrinsics.areEqual(this.rxBytes, stats.rxBytes)) {
            return false;
         } else if (!Intrinsics.areEqual(this.txBytes, stats.txBytes)) {
            return false;
         } else {
            return Intrinsics.areEqual(this.lastHandshake, stats.lastHandshake);
         }
      }
   }

   @Override
   public final int hashCode() {
      Long value = this.rxBytes;
      int lastHash = 0;
      int hash;
      if (value == null) {
         hash = 0;
      } else {
         hash = value.hashCode();
      }

      // Field hashes combine as ((rx*31)+tx)*31+handshake, and a null field counts as 0. For
      // rxBytes=1, txBytes=2 and lastHandshake=null, the result is (1*31+2)*31 = 1023.
      int result = (hash + 0) * 31;
      value = this.txBytes;
      if (value == null) {
         hash = 0;
      } else {
         hash = value.hashCode();
      }

      result = (result + hash) * 31;
      value = this.lastHandshake;
      if (value != null) {
         lastHash = value.hashCode();
      }

      return result + lastHash;
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("EngineStats(rxBytes=");
      builder.append(this.rxBytes);
      builder.append(", txBytes=");
      builder.append(this.txBytes);
      builder.append(", lastHandshake=");
      builder.append(this.lastHandshake);
      builder.append(')');
      return builder.toString();
   }
}
