// Stand-in for sing-box's libbox (Go mobile library); the service offers none.
package io.nekohasekai.libbox;

/**
 * This interface declares no methods here. libbox's interface of the same name has lookup and
 * exchange calls that it makes for DNS.
 */
public interface LocalDNSTransport {
}
