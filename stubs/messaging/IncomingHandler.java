// Stand-in for Flutter's typed message handler (BasicMessageChannel's handler).
package messaging;

public interface IncomingHandler {
    void onMessage(Object message, ReplyCallback reply);
}
