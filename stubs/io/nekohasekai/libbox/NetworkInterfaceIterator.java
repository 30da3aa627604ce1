// Stand-in for sing-box's libbox (Go mobile library).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
