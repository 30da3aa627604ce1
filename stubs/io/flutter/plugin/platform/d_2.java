// Stand-in for Flutter's system-UI visibility listener: `b` its PlatformPlugin, whose `b` is the
// platform channel (`g` the method channel).
package io.flutter.plugin.platform;

public class d_2 {
    public PlatformPlugin b;

    /** Stand-in for Flutter's PlatformPlugin. */
    public static class PlatformPlugin {
        public N.P_2 b;
    }
}
