// Stand-in for sing-box's libbox (Go mobile library).
package io.nekohasekai.libbox;

/**
 * Only availability is held here. libbox's status also reports whether the system proxy is
 * currently enabled.
 */
public final class SystemProxyStatus {
    public boolean available;
}
