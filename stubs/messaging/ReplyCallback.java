// Stand-in for Flutter's typed message reply.
package messaging;

public interface ReplyCallback {
    void reply(Object reply);
}
