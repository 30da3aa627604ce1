package app.tunnel;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Snapshot sent everywhere the tunnel's state needs to be known.
 *
 * @property stage         Where the tunnel is in its lifecycle.
 * @property serverId      Server being tunneled, or null.
 * @property protocol      Protocol of the active engine, or null.
 * @property since         Epoch millis when the tunnel came up, or null.
 * @property rxBytes       Bytes received through the tunnel, or null.
 * @property txBytes       Bytes sent through the tunnel, or null.
 * @property lastHandshake Time of the last tunnel handshake, or null.
 * @property errorMessage  Reason the tunnel failed, or null.
 * @property errorCode     Stable machine code for the failure, or null.
 */
public final class TunnelSnapshot {
    /**
     * 510 is 0x1FE, so every field but the stage is null.
     */
    public static final TunnelSnapshot IDLE = new TunnelSnapshot(TunnelStage.IDLE, null, null, null, null, null, null, null, null, 510);

    public final TunnelStage stage;
    public final Integer serverId;
    public final String protocol;
    public final Long since;
    public final Long rxBytes;
    public final Long txBytes;
    public final Long lastHandshake;
    public final String errorMessage;
    public final String errorCode;

    /** Each set bit in [defaults] (0x2 for serverId up to 0x100 for errorCode) replaces that argument with null. */
    public TunnelSnapshot(TunnelStage stage, Integer serverId, String protocol, Long since, Long rxBytes, Long txBytes,
            Long lastHandshake, String errorMessage, String errorCode, int defaults) {
        // Bit 0x1 has no field; the stage is always kept. Example: 0x180 clears only errorMessage
        // and errorCode.
        Integer serverIdValue = (defaults & 2) != 0 ? null : serverId;
        String protocolValue = (defaults & 4) != 0 ? null : protocol;
        Long sinceValue = (defaults & 8) != 0 ? null : since;
        Long rxValue = (defaults & 0x10) != 0 ? null : rxBytes;
        Long txValue = (defaults & 0x20) != 0 ? null : txBytes;
        Long handshakeValue = (defaults & 0x40) != 0 ? null : lastHandshake;
        String messageValue = (defaults & 0x80) != 0 ? null : errorMessage;
        String codeValue = (defaults & 0x100) != 0 ? null : errorCode;
        this.stage = stage;
        this.serverId = serverIdValue;
        this.protocol = protocolValue;
        this.since = sinceValue;
        this.rxBytes = rxValue;
        this.txBytes = txValue;
        this.lastHandshake = handshakeValue;
        this.errorMessage = messageValue;
        this.errorCode = codeValue;
    }

    /** Wire form of the snapshot. */
    public final Map toMap() {
        Pair[] entries = new Pair[9];
        // The stage goes on the wire as its wireName, not the enum constant name.
        String stageName = stage.wireName;
        // All nine keys are always present, with null values kept as entries.
        entries[0] = new Pair("stage", stageName);
        entries[1] = new Pair("serverId", serverId);
        entries[2] = new Pair("protocol", protocol);
        entries[3] = new Pair("since", since);
        entries[4] = new Pair("rxBytes", rxBytes);
        entries[5] = new Pair("txBytes", txBytes);
        entries[6] = new Pair("lastHandshake", lastHandshake);
        entries[7] = new Pair("errorMessage", errorMessage);
        entries[8] = new Pair("errorCode", errorCode);
        return MapsKt.mapOf(entries);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TunnelSnapshot)) {
            return false;
        }
        TunnelSnapshot other = (TunnelSnapshot) o;
        if (stage != other.stage) {
            return false;
        }
        if (!Intrinsics.areEqual(serverId, other.serverId)) {
            return false;
        }
        if (!Intrinsics.areEqual(protocol, other.protocol)) {
            return false;
        }
        if (!Intrinsics.areEqual(since, other.since)) {
            return false;
        }
        if (!Intrinsics.areEqual(rxBytes, other.rxBytes)) {
            return false;
        }
        if (!Intrinsics.areEqual(txBytes, other.txBytes)) {
            return false;
        }
        if (!Intrinsics.areEqual(lastHandshake, other.lastHandshake)) {
            return false;
        }
        if (!Intrinsics.areEqual(errorMessage, other.errorMessage)) {
            return false;
        }
        if (!Intrinsics.areEqual(errorCode, other.errorCode)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = stage.hashCode() * 31;
        result = (result + (serverId == null ? 0 : serverId.hashCode())) * 31;
        result = (result + (protocol == null ? 0 : protocol.hashCode())) * 31;
        result = (result + (since == null ? 0 : since.hashCode())) * 31;
        result = (result + (rxBytes == null ? 0 : rxBytes.hashCode())) * 31;
        result = (result + (txBytes == null ? 0 : txBytes.hashCode())) * 31;
        result = (result + (lastHandshake == null ? 0 : lastHandshake.hashCode())) * 31;
        result = (result + (errorMessage == null ? 0 : errorMessage.hashCode())) * 31;
        return result + (errorCode != null ? errorCode.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "TunnelSnapshot(stage=" + stage + ", serverId=" + serverId + ", protocol=" + protocol + ", since=" + since
                + ", rxBytes=" + rxBytes + ", txBytes=" + txBytes + ", lastHandshake=" + lastHandshake
                + ", errorMessage=" + errorMessage + ", errorCode=" + errorCode + ")";
    }
}
