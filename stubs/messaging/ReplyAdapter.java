// Stand-in for Flutter's adapter of a binary reply to a typed one: decodes the reply with the
// channel's codec.
package messaging;

import java.nio.ByteBuffer;

public final class ReplyAdapter implements Messenger.BinaryReply {
    public final int kind;
    public final Object channel;
    public final ReplyCallback callback;

    public ReplyAdapter(int kind, Object channel, ReplyCallback callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void reply(ByteBuffer message) {
        callback.reply(common.Holder.codec(channel).decode(message));
    }
}
