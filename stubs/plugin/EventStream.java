// Stand-in for Flutter's EventChannel: the Dart side's "listen" and "cancel" calls reach the
// stream handler; events go out as success envelopes on the same name.
package plugin;

import channel.ChannelState;
import messaging.Messenger;

public final class EventStream {
    public final Messenger messenger;
    public final String name;
    public final MethodCodec codec = MethodCodec.INSTANCE;

    public EventStream(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new ChannelState(this, handler));
    }
}
