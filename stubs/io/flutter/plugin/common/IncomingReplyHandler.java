// Stand-in for Flutter's adapter of a binary reply to a typed one: decodes the reply with the
// channel's codec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class IncomingReplyHandler implements BinaryMessenger.BinaryReply {
    public final int kind;
    public final Object channel;
    public final BasicMessageChannel.Reply callback;

    public IncomingReplyHandler(int kind, Object channel, BasicMessageChannel.Reply callback) {
        this.kind = kind;
        this.channel = channel;
        this.callback = callback;
    }

    @Override
    public void reply(ByteBuffer message) {
        callback.reply(common.Holder.codec(channel).decodeMessage(message));
    }
}
