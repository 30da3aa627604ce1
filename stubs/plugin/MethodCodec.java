// Stand-in for Flutter's standard method codec: a call is the list [method, arguments]; a reply
// envelope is [result] for success, [code, message, details] for an error, and no message at all
// for notImplemented. Values go through messaging.MessageEncoder.
package plugin;

import N.P_2;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import messaging.MessageEncoder;

public final class MethodCodec {
    public static final MethodCodec INSTANCE = new MethodCodec();
    public final MessageEncoder values = MessageEncoder.INSTANCE;

    public ByteBuffer encodeCall(String method, Object arguments) {
        return values.encode(Arrays.asList(method, arguments));
    }

    public P_2 decodeCall(ByteBuffer message) {
        List<?> call = (List<?>) values.decode(message);
        return new P_2((String) call.get(0), call.get(1));
    }

    public ByteBuffer encodeSuccess(Object result) {
        return values.encode(Collections.singletonList(result));
    }

    public ByteBuffer encodeError(String code, String message, Object details) {
        return values.encode(Arrays.asList(code, message, details));
    }

    /** Hands a reply envelope to [result]. */
    public void decodeEnvelope(ByteBuffer envelope, d0.j_2 result) {
        List<?> reply = (List<?>) values.decode(envelope);
        if (reply == null) result.b();
        else if (reply.size() == 1) result.d(reply.get(0));
        else result.a((String) reply.get(0), (String) reply.get(1), reply.get(2));
    }
}
