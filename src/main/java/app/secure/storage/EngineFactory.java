package app.secure.storage;

import android.content.Context;

import app.tunnel2.ServiceEngine;

import callbacks.Factory;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import wgbackend.WireGuardBackend;

/**
 * Kind 0 builds a WireGuardBackend from the controller's context. Every other kind expects arg to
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
            return new WireGuardBackend((Context) controller.context);
         }

         default: {
            SingBoxService service = (SingBoxService) arg;
            int serviceState = SingBoxService.serviceState;
            return new ServiceEngine(service);
         }
      }
   }
}
