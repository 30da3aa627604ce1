package app.tunnel;

/**
 * Tunnel lifecycle stage. A tunnel that came up and then died is reported as FAILED.
 */
public enum TunnelStage {
    IDLE("idle"),
    PREPARING("preparing"),
    CONNECTING("connecting"),
    VERIFYING("verifying"),
    CONNECTED("connected"),
    DISCONNECTING("disconnecting"),
    FAILED("failed");

    /** Value used on the wire. */
    public final String wireName;

    /**
     * Clients see wireName. Renaming a constant leaves the wire unchanged, but changing a string
     * breaks it.
     */
    TunnelStage(String wireName) {
        this.wireName = wireName;
    }
}
