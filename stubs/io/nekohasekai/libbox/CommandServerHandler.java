// Stand-in for sing-box's libbox (Go mobile library): the service's side of the command server.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;

    void writeDebugMessage(String message);

    void serviceStop() throws Exception;

    void serviceReload() throws Exception;
}
