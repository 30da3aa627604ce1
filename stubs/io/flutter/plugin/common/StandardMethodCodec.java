// Stand-in for Flutter's standard method codec: a call is the list [method, arguments]; a reply
// envelope is [result] for success, [code, message, details] for an error, and no message at all
// for notImplemented. Values go through StandardMessageCodec.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();
    public final StandardMessageCodec messageCodec = StandardMessageCodec.INSTANCE;

    public ByteBuffer encodeMethodCall(String method, Object arguments) {
        return messageCodec.encodeMessage(Arrays.asList(method, arguments));
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        List<?> call = (List<?>) messageCodec.decodeMessage(message);
        // A null, empty or malformed message throws NullPointerException, ClassCastException or
        // IndexOutOfBoundsException here; Flutter's codec throws IllegalArgumentException for a
        // corrupted call.
        return new MethodCall((String) call.get(0), call.get(1));
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return messageCodec.encodeMessage(Collections.singletonList(result));
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return messageCodec.encodeMessage(Arrays.asList(code, message, details));
    }

    /** Hands a reply envelope to [result]. */
    public void decodeEnvelope(ByteBuffer envelope, MethodChannel.Result result) {
        List<?> reply = (List<?>) messageCodec.decodeMessage(envelope);
        if (reply == null) result.notImplemented();
        else if (reply.size() == 1) result.success(reply.get(0));
        else result.error((String) reply.get(0), (String) reply.get(1), reply.get(2));
    }
}
