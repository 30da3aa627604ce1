// Stand-in for Flutter's MethodChannel: calls from the Dart side reach the handler's
// onMethodCall, and their results encode the answer into the binary reply; invokeMethod calls a
// method on the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    /** Stand-in for Flutter's MethodChannel.Result. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** Stand-in for Flutter's MethodChannel.MethodCallHandler. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final BinaryMessenger messenger;
    public final String name;
    /**
     * Always the standard method codec; this stub takes no codec argument, as Flutter's
     * constructors can.
     */
    public final StandardMethodCodec codec = StandardMethodCodec.INSTANCE;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(codec.encodeSuccessEnvelope(value));
                }

                @Override
                public void error(String code, String message, Object details) {
                    reply.reply(codec.encodeErrorEnvelope(code, message, details));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall(codec.decodeMethodCall(message), result);
            } catch (RuntimeException e) {
                // The error envelope carries null details, where Flutter's puts the exception's
                // stack trace there.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments, Result result) {
        messenger.send(name, codec.encodeMethodCall(method, arguments), result == null ? null : r -> codec.decodeEnvelope(r, result));
    }
}
