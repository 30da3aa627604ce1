// Stand-in for a Flutter platform-view object switched by `c(boolean)`; it keeps the last value.
package io.flutter.plugin.platform;

public class j_2 {
    public Boolean value;

    public void c(boolean value) {
        this.value = value;
    }
}
