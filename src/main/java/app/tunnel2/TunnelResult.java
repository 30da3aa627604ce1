package app.tunnel2;

/**
 * A reply of SingBoxService as ServiceResultReceiver queues it.
 */
public interface TunnelResult {
}
