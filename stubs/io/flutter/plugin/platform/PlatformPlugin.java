// Stand-in for Flutter's PlatformPlugin: its platform channel, and its system-UI visibility
// listener, whose `plugin` is the PlatformPlugin it reports to.
package io.flutter.plugin.platform;

import io.flutter.embedding.engine.systemchannels.PlatformChannel;

public class PlatformPlugin {
    public PlatformChannel platformChannel;

    /** Stand-in for the PlatformPlugin's system-UI visibility listener. */
    public static class SystemUiVisibilityListener {
        public PlatformPlugin plugin;
    }
}
