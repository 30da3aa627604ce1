// Stand-in for the handler and reply types of Flutter's BasicMessageChannel (the channel itself is
// SecureStorageCipher kind 10 here).
package io.flutter.plugin.common;

public final class BasicMessageChannel {
    private BasicMessageChannel() {
    }

    /** A typed message handler. */
    public interface MessageHandler {
        void onMessage(Object message, Reply reply);
    }

    /** A typed message reply. */
    public interface Reply {
        void reply(Object reply);
    }
}
