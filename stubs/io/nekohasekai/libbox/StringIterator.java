// Stand-in for sing-box's libbox (Go mobile library).
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
