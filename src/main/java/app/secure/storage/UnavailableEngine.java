/*
 * Engine whose start always fails with code engine_unavailable and a message containing appName.
 * Its stop does nothing, its status is DefaultRoute and its stats are all null.
 */
package app.secure.storage;

import app.tunnel.TunnelRequest;

public final class UnavailableEngine implements TunnelEngine {
   public final String appName;

   public UnavailableEngine(String label, String appName) {

      this.appName = appName;
   }

   @Override
   public final void stop() {
   }

   @Override
   public final void start(TunnelRequest request) throws TunnelException {
      // appName is concatenated as is, so a null name appears as the text null.
      throw new TunnelException("این نسخه از برنامه موتور " + appName + " را ندارد.", "engine_unavailable", null);
   }

   @Override
   public final RouteState getStatus() {
      return DefaultRoute.INSTANCE;
   }

   @Override
   public final EngineStats getStats() {
      return new EngineStats(null, null, null);
   }
}
