/*
 * A stateless singleton route marker. The private constructor keeps INSTANCE as the only value.
 */
package app.secure.storage;

/** The tunnel carries the device's default route. */
public final class DefaultRoute implements RouteState {
   public static final DefaultRoute INSTANCE = new DefaultRoute();

   private DefaultRoute() {
   }
}
