// Stand-in for Flutter's EventChannel: the Dart side's "listen" and "cancel" calls reach the
// stream handler; events go out as success envelopes on the same name.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EventChannel {
    /** Stand-in for Flutter's EventChannel.StreamHandler. */
    public interface StreamHandler {
        void onListen(Object arguments, EventSink sink);

        default void onCancel(Object arguments) {
        }
    }

    /** Stand-in for Flutter's event sink: it may send while it is its channel's active sink and not ended. */
    public static final class EventSink {
        /**
         * Unlike Flutter's EventSink interface, this class has no success, error or endOfStream
         * methods; it keeps only the handler and the ended flag.
         */
        public final IncomingStreamRequestHandler handler;
        public final AtomicBoolean ended = new AtomicBoolean();

        public EventSink(IncomingStreamRequestHandler handler) {
            this.handler = handler;
        }
    }

    public final BinaryMessenger messenger;
    public final String name;
    public final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingStreamRequestHandler(this, handler));
    }
}
