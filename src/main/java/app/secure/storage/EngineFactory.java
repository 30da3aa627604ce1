package app.secure.storage;

import android.content.Context;
import android.net.ConnectivityManager;

import callbacks.Factory;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import platform.EngineHolder;

import org.amnezia.awg.backend.GoBackend;

/**
 * Kind 0 builds a GoBackend from the controller's context. Every other kind expects arg to
 * be a SingBoxService. A mismatched arg fails with ClassCastException.
 */
public final class EngineFactory implements Factory {
   public final int kind;
   public final Object arg;

   public EngineFactory(int kind, Object arg) {
      this.kind = kind;
      this.arg = arg;
   }

   @Override
   public final Object create() {
      int kind = this.kind;
      Object arg = this.arg;
      switch (kind) {
         case 0: {
            TunnelServiceController controller = (TunnelServiceController) arg;
            return new GoBackend((Context) controller.context);
         }

         default: {
            SingBoxService service = (SingBoxService) arg;
            int serviceState = SingBoxService.serviceState;
            return new EngineHolder(service.getSystemService(ConnectivityManager.class));
         }
      }
   }
}
