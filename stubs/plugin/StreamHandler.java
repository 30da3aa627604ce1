// Stand-in for Flutter's EventChannel.StreamHandler.
package plugin;

public interface StreamHandler {
    void onListen(Object arguments, StreamSink sink);

    default void onCancel(Object arguments) {
    }
}
