// Stand-in for Flutter's adapter of a binary message handler to a typed one: decodes the
// message with the channel's codec and encodes the typed reply.
package common;

import app.secure.storage.SecureStorageCipher;

import java.nio.ByteBuffer;

import messaging.IncomingHandler;
import messaging.MessageEncoder;
import messaging.Messenger;

public final class Holder implements Messenger.BinaryHandler {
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
    public static MessageEncoder codec(Object channel) {
        return channel instanceof SecureStorageCipher c && c.secureRandom instanceof MessageEncoder e ? e : MessageEncoder.INSTANCE;
    }

    @Override
    public void onMessage(ByteBuffer message, Messenger.BinaryReply reply) {
        MessageEncoder codec = codec(channel);
        ((IncomingHandler) handler).onMessage(codec.decode(message), r -> reply.reply(codec.encode(r)));
    }
}
