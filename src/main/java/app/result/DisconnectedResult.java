/*
 * A stateless singleton reply. The private constructor leaves INSTANCE as the only value, so
 * callers can compare by identity.
 */
package app.result;

import app.tunnel.TunnelResult;

/**
 * The service stopped (reply code 3).
 */
public final class DisconnectedResult implements TunnelResult {
    public static final DisconnectedResult INSTANCE = new DisconnectedResult();

    private DisconnectedResult() {
    }
}
