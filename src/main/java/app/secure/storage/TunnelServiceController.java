/*
 * Owns one tunnel component of kind 0 and builds the GoBackend through EngineFactory on the first
 * call to backend(); later calls return that same object. backend() is synchronized, so two
 * threads making the first call at once still build only one backend. shutdown also goes through
 * backend(), so it can trigger that first build, and any Exception it meets becomes a warning log
 * rather than reaching the caller.
 */
package app.secure.storage;

import android.content.Context;
import android.util.Log;

import org.amnezia.awg.backend.GoBackend;

/**
 * The AmneziaWG tunnel controller: the context, the one tunnel it owns, and the backend, made once
 * on first use.
 */
public final class TunnelServiceController {
   public final Object context;
   public final SharedComponent tunnel = new SharedComponent(0);
   /** FlutterJNI, read by SettingsObserver. */
   public volatile Object jni;
   private GoBackend backend;

   public TunnelServiceController(Context context) {
      this.context = context;
   }

   public final synchronized GoBackend backend() {
      if (backend == null) {
         backend = (GoBackend) new EngineFactory(0, this).create();
      }
      return backend;
   }

   /** Brings the tunnel down; a failure is only logged. */
   public final void shutdown() {
      try {
         backend().control(1, tunnel, null);
      } catch (Exception e) {
         Log.w("VelmetecTunnel", "tunnel shutdown failed: " + e.getMessage());
      }
   }
}
