// Stand-in for Flutter's system-UI visibility listener: `plugin` its PlatformPlugin, whose
// `platformChannel` is the platform channel.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class d_2 {
    public PlatformPlugin plugin;

    /** Stand-in for Flutter's PlatformPlugin. */
    public static class PlatformPlugin {
        public PlatformChannel platformChannel;
    }
}
