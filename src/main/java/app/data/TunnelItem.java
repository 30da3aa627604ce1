package app.data;

/** An item of the pool that ListNetworkInterfaceIterator can hold. */
public final class TunnelItem {
}
