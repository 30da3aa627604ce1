// Stand-in for Flutter's platform channel: `channel` is its method channel.
package io.flutter.embedding.engine.systemchannels;

import io.flutter.plugin.common.MethodChannel;

public class PlatformChannel {
    /**
     * Null until assigned, unlike Flutter's, which builds it in its constructor.
     */
    public MethodChannel channel;
}
