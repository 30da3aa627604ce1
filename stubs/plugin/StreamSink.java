// Stand-in for Flutter's EventChannel event sink: it may send while it is its channel's active
// sink and not ended.
package plugin;

import channel.ChannelState;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StreamSink {
    public final ChannelState handler;
    public final AtomicBoolean ended = new AtomicBoolean();

    public StreamSink(ChannelState handler) {
        this.handler = handler;
    }
}
