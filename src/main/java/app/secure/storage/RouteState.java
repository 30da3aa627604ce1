package app.secure.storage;

/**
 * Where a tunnel's traffic goes: the device's default route ({@link DefaultRoute}) or a local
 * proxy ({@link LocalProxy}).
 */
public interface RouteState {
}
