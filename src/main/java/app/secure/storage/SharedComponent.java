/*
 * An immutable holder of one int kind that callers branch on. The kind is final and is fixed at
 * construction.
 */
package app.secure.storage;

/**
 * A small component told apart by its kind: the tunnel object that TunnelServiceController owns
 * and hands to the backend (kind 0), and the task queue a message channel may be given.
 */
public final class SharedComponent {
   public final int kind;

   public SharedComponent(int kind) {
      this.kind = kind;
   }
}
