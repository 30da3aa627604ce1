// Stand-in for Flutter's EventChannel request handler: "listen" makes a new active sink (the old
// one is cancelled), "cancel" clears it.
package channel;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

import messaging.Messenger;
import plugin.EventStream;
import plugin.MethodCodec;
import plugin.StreamHandler;
import plugin.StreamSink;

public final class ChannelState implements Messenger.BinaryHandler {
    public final Object channel;
    public final StreamHandler handler;
    public final AtomicReference<StreamSink> activeSink = new AtomicReference<>();

    public ChannelState(EventStream channel, StreamHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(ByteBuffer message, Messenger.BinaryReply reply) {
        MethodCodec codec = ((EventStream) channel).codec;
        N.P_2 call = codec.decodeCall(message);
        boolean listen = "listen".equals(call.g);
        if (!listen && !"cancel".equals(call.g)) {
            reply.reply(null);
            return;
        }
        StreamSink sink = listen ? new StreamSink(this) : null;
        StreamSink old = activeSink.getAndSet(sink);
        if (old != null) old.ended.set(true);
        try {
            if (old != null) handler.onCancel(call.h_3);
            if (listen) handler.onListen(call.h_3, sink);
            reply.reply(codec.encodeSuccess(null));
        } catch (RuntimeException e) {
            activeSink.compareAndSet(sink, null);
            reply.reply(codec.encodeError("error", e.getMessage(), null));
        }
    }
}
