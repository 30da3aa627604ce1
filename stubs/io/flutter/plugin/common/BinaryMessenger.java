// Stand-in for the Flutter engine's binary messenger (not served by any registry). It delivers
// messages for real between the app's channel handlers and a "Dart side" (the host runner or a
// test): messages from Dart reach the app's handlers on the main looper (or on a background
// thread for a handler registered with a task queue); messages the app sends reach the Dart
// side's handlers, and with none the reply is null.
package io.flutter.plugin.common;

import android.os.Handler;
import android.os.Looper;

import app.secure.storage.SharedComponent;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BinaryMessenger {
    /** A binary reply. */
    public interface BinaryReply {
        void reply(ByteBuffer message);
    }

    /** A binary message handler. */
    public interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, Executor> queues = new ConcurrentHashMap<>();
    /** The Dart side's handlers, which receive what the app sends. */
    public final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver(dartHandlers.get(channel), main::post, message, callback);
    }

    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        setMessageHandler(channel, handler, null);
    }

    public void setMessageHandler(String channel, BinaryMessageHandler handler, SharedComponent taskQueue) {
        queues.remove(channel);
        if (handler == null) {
            handlers.remove(channel);
            return;
        }
        // Any non-null task queue gives the channel its own new single-thread executor, so its
        // messages run in order off the main looper; the SharedComponent passed in is not read,
        // where Flutter runs every channel given one task queue on that queue.
        if (taskQueue != null) queues.put(channel, Executors.newSingleThreadExecutor());
        handlers.put(channel, handler);
    }

    /** The Dart side sends [message] to the app's handler on [channel]. */
    public void dartSend(String channel, ByteBuffer message, BinaryReply callback) {
        Executor queue = queues.get(channel);
        deliver(handlers.get(channel), queue != null ? queue : main::post, message, callback);
    }

    private static void deliver(BinaryMessageHandler handler, Executor executor, ByteBuffer message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        executor.execute(() -> {
            if (handler == null) reply.reply(null);
            else handler.onMessage(message, reply);
        });
    }
}
