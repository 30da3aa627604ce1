package app.secure.storage;

import app.tunnel.TunnelRequest;

/**
 * A tunnel backend.
 *
 * Methods may block and should be called off the main thread.
 */
public interface TunnelEngine {
   /**
    * Bring the tunnel up. Failure is surfaced as {@link TunnelException}, carrying a message
    * and a {@code code}.
    *
    * @throws InterruptedException when a blocking wait is interrupted.
    */
   void start(TunnelRequest request) throws TunnelException, InterruptedException;

   /**
    * Tear the tunnel down.
    *
    * @throws InterruptedException when a blocking wait is interrupted.
    */
   void stop() throws InterruptedException;

   /**
    * The shown implementations return DefaultRoute.INSTANCE or a LocalProxy carrying the local
    * port.
    */
   RouteState getStatus();

   /**
    * Fields may be null when the engine has no counters or the status query fails.
    */
   EngineStats getStats();

   /**
    * Fallback start; by default the same as {@link #start(TunnelRequest)}.
    */
   default void startFallback(TunnelRequest request) throws TunnelException, InterruptedException {
      start(request);
   }
}
