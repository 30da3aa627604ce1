// Stand-in for sing-box's libbox (Go mobile library): one interface as the platform reports it.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int flags;
    public StringIterator addresses;
    public int type;
    public boolean metered;
    public StringIterator dnsServer;

    public void setDNSServer(StringIterator servers) {
        dnsServer = servers;
    }
}
