// Stand-in for Flutter's MethodChannel.Result: `d` success, `a` error, `b` notImplemented. An
// incoming call's result encodes the answer into its binary reply; results of calls the app makes
// override the three methods. `b` holds the result a forwarding result answers through.
package d0;

import messaging.Messenger;
import plugin.MethodCodec;

public class j_2 {
    public Object b;
    private final Messenger.BinaryReply reply;
    private final MethodCodec codec;

    public j_2(Messenger.BinaryReply reply, MethodCodec codec) {
        this.reply = reply;
        this.codec = codec;
    }

    protected j_2() {
        this(null, null);
    }

    public void d(Object result) {
        reply.reply(codec.encodeSuccess(result));
    }

    public void a(String code, String message, Object details) {
        reply.reply(codec.encodeError(code, message, details));
    }

    public void b() {
        reply.reply(null);
    }
}
