// Stand-in for sing-box's libbox (Go mobile library): a boxed string result.
package io.nekohasekai.libbox;

public final class StringBox {
    public final String value;

    StringBox(String value) {
        this.value = value;
    }
}
