/*
 * A stateless singleton reply. The private constructor leaves INSTANCE as the only value.
 */
package app.tunnel;

/**
 * The service started (reply code 1).
 */
public final class ConnectedResult implements TunnelResult {
    public static final ConnectedResult INSTANCE = new ConnectedResult();

    private ConnectedResult() {
    }
}
