// Stand-in for sing-box's libbox (Go mobile library).
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
