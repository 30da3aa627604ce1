// Stand-in for Flutter's MethodChannel: calls from the Dart side reach the handler's `q`; `a`
// invokes a method on the Dart side.
package t0;

import messaging.Messenger;
import plugin.MethodCodec;

public class h_2 {
    public final Messenger messenger;
    public final String name;
    public final MethodCodec codec = MethodCodec.INSTANCE;

    public h_2(Messenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(m_2 handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            d0.j_2 result = new d0.j_2(reply, codec);
            try {
                handler.q(codec.decodeCall(message), result);
            } catch (RuntimeException e) {
                result.a("error", e.getMessage(), null);
            }
        });
    }

    public void a(String method, Object arguments, d0.j_2 result) {
        messenger.send(name, codec.encodeCall(method, arguments), result == null ? null : r -> codec.decodeEnvelope(r, result));
    }
}
