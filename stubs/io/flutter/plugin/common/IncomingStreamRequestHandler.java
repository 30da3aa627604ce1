// Stand-in for Flutter's EventChannel request handler: "listen" makes a new active sink (the old
// one is cancelled), "cancel" clears it.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public final class IncomingStreamRequestHandler implements BinaryMessenger.BinaryMessageHandler {
    public final Object channel;
    public final EventChannel.StreamHandler handler;
    public final AtomicReference<EventChannel.EventSink> activeSink = new AtomicReference<>();

    public IncomingStreamRequestHandler(EventChannel channel, EventChannel.StreamHandler handler) {
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        StandardMethodCodec codec = ((EventChannel) channel).codec;
        MethodCall call = codec.decodeMethodCall(message);
        boolean listen = "listen".equals(call.method);
        if (!listen && !"cancel".equals(call.method)) {
            reply.reply(null);
            return;
        }
        EventChannel.EventSink sink = listen ? new EventChannel.EventSink(this) : null;
        EventChannel.EventSink old = activeSink.getAndSet(sink);
        if (old != null) old.ended.set(true);
        try {
            // A replaced sink's onCancel gets the listen arguments, where Flutter passes null; a
            // cancel with no active sink succeeds here, where Flutter replies with an error.
            if (old != null) handler.onCancel(call.arguments);
            if (listen) handler.onListen(call.arguments, sink);
            reply.reply(codec.encodeSuccessEnvelope(null));
        } catch (RuntimeException e) {
            activeSink.compareAndSet(sink, null);
            reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
    }
}
