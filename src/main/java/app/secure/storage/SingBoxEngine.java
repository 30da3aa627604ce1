/*
 * Starts a tunnel by launching SingBoxService and waiting for its answer. start first picks a free
 * local port and builds a service configuration around it. It then starts the service with a reply
 * receiver and blocks for up to 20 seconds on TunnelControl.startQueue, waiting for a connected or
 * failed reply. The chosen port stays in localPort and getStatus returns it; stop asks
 * TunnelControl to stop the service.
 */
package app.secure.storage;

import app.tunnel.TunnelRequest;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.tunnel.ConnectedResult;
import app.tunnel.FailedResult;
import app.tunnel.TunnelControl;
import app.tunnel.TunnelResult;

import compat.MiscCompat;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import kotlin.NoWhenBranchMatchedException;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import support.TunnelConfig;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SingBoxEngine implements TunnelEngine {
   public final Context context;
   public int localPort;

   public SingBoxEngine(Context context) {
      super();
      Intrinsics.checkNotNullParameter(context, "context");
      // The application context is used both to start and to stop the service.
      this.context = context.getApplicationContext();
   }

   @Override
   public final void stop() throws InterruptedException {
      ArrayBlockingQueue startQueue = TunnelControl.startQueue;
      Context appContext = this.context;
      Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
      TunnelControl.stopService(appContext);
   }

   @Override
   public final void start(TunnelRequest request) throws TunnelException, InterruptedException {
      String config = request.profileId;
      // Empty or whitespace-only text fails at once with code bad_config, before any port is
      // picked.
      if (StringsKt.isBlank(config)) {
         throw new TunnelException("پیکربندی این سرور خوانده نشد.", "bad_config", null);
      } else {
         int port;
         ServerSocket socket;
         // Pick a free local port; fall back to a fixed one if that fails
         pickPort: {
            try {
               // Port 0 asks the system for any free port; the socket is opened only to learn the
               // number and is closed again before the service starts.
               socket = new ServerSocket(0);
            } catch (Exception e) {
               Log.w("ExampleTunnel", "free port could not be picked: " + e.getMessage());
               // If opening, reading or closing the probe socket fails, start logs a warning and
               // falls back to fixed port 21900 instead of failing.
               port = 21900;
               break pickPort;
            }

            try {
               port = socket.getLocalPort();
            } catch (Throwable failure) {
               try {
                  throw failure;
               } catch (Throwable rethrown) {
                  try {
                     // The socket is closed with the original failure attached before rethrowing,
                     // which then lands in the same 21900 fallback.
                     CloseableKt.closeFinally(socket, failure);
                     throw rethrown;
                  } catch (Exception e) {
                     Log.w("ExampleTunnel", "free port could not be picked: " + e.getMessage());
                     port = 21900;
                     break pickPort;
                  }
               }
            }

            try {
               socket.close();
            } catch (Exception e) {
               Log.w("ExampleTunnel", "free port could not be picked: " + e.getMessage());
               port = 21900;
               break pickPort;
            }
         }

         // Stored before the service starts, so getStatus reports this port even when the start
         // later fails.
         this.localPort = port;

         String serviceConfig;
         try {
            // Any error while building the service configuration becomes bad_config, with the
            // cause kept.
            serviceConfig = TunnelConfig.buildConfig(port, config, request.profile.packageNames);
         } catch (Exception e) {
            Log.e("ExampleTunnel", "sing-box config could not be written: " + e.getMessage(), e);
            throw new TunnelException("پیکربندی این سرور خوانده نشد.", "bad_config", e);
         }

         ArrayBlockingQueue startQueue = TunnelControl.startQueue;
         Context appContext = this.context;
         Intrinsics.checkNotNullExpressionValue(appContext, "applicationContext");
         ArrayBlockingQueue queue = TunnelControl.startQueue;
         // Drops any reply left over from an earlier start, so the poll below can only take a
         // reply posted after this point.
         queue.clear();
         Intent intent = (new Intent(appContext, SingBoxService.class))
                 .putExtra("ir.velmetec.tunnel.CONFIG", serviceConfig)
                 .putExtra("ir.velmetec.tunnel.REPLY", TunnelControl.replyReceiver);
         Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
         // From API 26 the intent goes through MiscCompat.startForegroundIntent; older versions
         // call startService directly.
         if (Build.VERSION.SDK_INT >= 26) {
            MiscCompat.startForegroundIntent(appContext, intent);
         } else {
            appContext.startService(intent);
         }

         // Blocks the caller for up to 20 seconds. poll returns null on timeout and throws
         // InterruptedException if the thread is interrupted.
         TunnelResult reply = (TunnelResult) queue.poll(20L, TimeUnit.SECONDS);
         String error;
         if (Intrinsics.areEqual(reply, ConnectedResult.INSTANCE)) {
            error = null;
         } else if (reply instanceof FailedResult) {
            error = ((FailedResult) reply).message;
         } else {
            if (reply != null) {
               // Any reply other than ConnectedResult, a FailedResult or null is rejected with
               // NoWhenBranchMatchedException.
               throw new NoWhenBranchMatchedException();
            }

            // On timeout the service is stopped before failure is reported, so a service that
            // answers late is not left running.
            TunnelControl.stopService(appContext);
            error = "اتصال در زمان مقرر برقرار نشد.";
         }

         if (error != null) {
            // Both a FailedResult's message and the timeout message surface under code
            // engine_start_failed.
            throw new TunnelException(error, "engine_start_failed", null);
         }
      }
   }

   @Override
   public final RouteState getStatus() {
      return new LocalProxy(this.localPort);
   }

   @Override
   public final EngineStats getStats() {
      // No counters are read for this engine, so every field is null.
      return new EngineStats(null, null, null);
   }
}
