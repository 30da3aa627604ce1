/*
 * Route state that SingBoxEngine reports from getStatus, compared and hashed by the port alone.
 */
package app.secure.storage;

/**
 * Route state of a tunnel reached through a local proxy on the given port.
 */
public final class LocalProxy implements RouteState {
   /**
    * Set from SingBoxEngine.localPort, which is 0 until start has picked a port.
    */
   public final int port;

   public LocalProxy(int port) {
      this.port = port;
   }

   @Override
   public final boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof LocalProxy)) {
         return false;
      } else {
         LocalProxy proxy = (LocalProxy)other;
         return this.port == proxy.port;
      }
   }

   @Override
   public final int hashCode() {
      return Integer.hashCode(this.port);
   }

   @Override
   public final String toString() {
      StringBuilder builder = new StringBuilder("LocalProxy(port=");
      builder.append(this.port);
      builder.append(')');
      return builder.toString();
   }
}
