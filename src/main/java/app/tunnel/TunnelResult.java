package app.tunnel;

/**
 * A reply of SingBoxService as ServiceResultReceiver queues it.
 */
public interface TunnelResult {
}
