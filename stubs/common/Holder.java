// Stand-in for Flutter's adapter of a binary message handler to a typed one: decodes the
// message with the channel's codec and encodes the typed reply.
package common;

import app.secure.storage.SecureStorageCipher;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;

public final class Holder implements BinaryMessenger.BinaryMessageHandler {
    public final Object channel;
    public final Object handler;
    public final int kind;
    public final boolean flag;

    public Holder(Object channel, Object handler, int kind, boolean flag) {
        this.channel = channel;
        this.handler = handler;
        this.kind = kind;
        this.flag = flag;
    }

    /** The codec of a message channel (kind 10 SecureStorageCipher), else the standard one. */
    public static StandardMessageCodec codec(Object channel) {
        return channel instanceof SecureStorageCipher c && c.secureRandom instanceof StandardMessageCodec e ? e : StandardMessageCodec.INSTANCE;
    }

    @Override
    public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
        // An exception from the handler propagates from here; Flutter's adapter catches a
        // RuntimeException, logs it and replies null.
        StandardMessageCodec codec = codec(channel);
        ((BasicMessageChannel.MessageHandler) handler).onMessage(codec.decodeMessage(message), r -> reply.reply(codec.encodeMessage(r)));
    }
}
