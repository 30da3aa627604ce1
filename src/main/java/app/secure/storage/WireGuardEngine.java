/*
 * Runs a WireGuard-format tunnel through the GoBackend that TunnelServiceController supplies,
 * always addressing the controller's shared tunnel handle. startTunnel edits the request's config
 * text: it sets an IncludedApplications line from an app list and appends a keepalive when none
 * exists. It then parses the text and calls backend control with 3, trying up to three times.
 * start uses the profile's package list, while startFallback restricts the tunnel to this app's
 * own package. stop and getStats use the same backend and handle, and both swallow failures.
 */
package app.secure.storage;

import app.tunnel.TunnelRequest;

import android.util.Log;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.amnezia.awg.backend.GoBackend;

import support.TunnelConfig;

import org.amnezia.awg.backend.BackendStatus;
import org.amnezia.awg.backend.PeerStats;

import org.amnezia.awg.config.WireGuardConfig;

import org.amnezia.awg.crypto.PeerKey;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class WireGuardEngine implements TunnelEngine {
   /**
    * The backend and tunnel handle are fetched from here on every call rather than kept in this
    * engine.
    */
   public final TunnelServiceController shared;
   /**
    * Appears only in the final failure log line.
    */
   public final String protocol;
   /**
    * Source of the app list used by startFallback.
    */
   public final String ownPackageName;

   public WireGuardEngine(TunnelServiceController shared, String protocol, String label, String ownPackageName) {
      Intrinsics.checkNotNullParameter(shared, "shared");
      Intrinsics.checkNotNullParameter(ownPackageName, "ownPackageName");
      this.shared = shared;
      this.protocol = protocol;
      this.ownPackageName = ownPackageName;
   }

   @Override
   public final void stop() {
      try {
         GoBackend binder = shared.backend();
         SharedComponent handle = shared.tunnel;
         // Any throwable is wrapped by ResultKt.createFailure and discarded, so stop reports no
         // failure to its caller.
         binder.control(1, handle, null);
      } catch (Throwable e) {
         ResultKt.createFailure(e);
      }
   }

   @Override
   public final void start(TunnelRequest request) throws TunnelException, InterruptedException {
      this.startTunnel(request, request.profile.packageNames);
   }

   @Override
   public final void startFallback(TunnelRequest request) throws TunnelException, InterruptedException {
      // The list comes from TunnelConfig.includeOnly. As in start, an empty list leaves the
      // config's app line untouched.
      this.startTunnel(request, TunnelConfig.includeOnly(this.ownPackageName));
   }

   @Override
   public final RouteState getStatus() {
      return DefaultRoute.INSTANCE;
   }

   @Override
   public final EngineStats getStats() {
      Object result;
      try {
         GoBackend binder = shared.backend();
         SharedComponent handle = shared.tunnel;
         // A throwing status call becomes a Result.Failure, so getStats returns all-null stats
         // instead of throwing.
         result = binder.status(handle);
      } catch (Throwable e) {
         result = ResultKt.createFailure(e);
      }

      // A failed status call yields a Result.Failure, which maps to stats with every field null.
      boolean failed = result instanceof Result.Failure;
      BackendStatus status = (BackendStatus) (failed ? null : result);
      if (status == null) {
         return new EngineStats(null, null, null);
      }

      HashMap peers = status.peers;
      Set keySet = peers.keySet();
      // Copies the peer keys into an array before the loop reads the map.
      PeerKey[] keys = (PeerKey[]) keySet.toArray(new PeerKey[0]);
      Intrinsics.checkNotNullExpressionValue(keys, "peers(...)");
      ArrayList handshakes = new ArrayList<>();
      for (PeerKey key : keys) {
         PeerStats peer = (PeerStats) peers.get(key);
         Long handshake;
         if (peer != null) {
            handshake = peer.lastHandshake;
         } else {
            handshake = null;
         }

         if (handshake != null) {
            handshakes.add(handshake);
         }
      }

      ArrayList positiveHandshakes = new ArrayList<>();
      for (Object handshake : handshakes) {
         // Only values above 0 are kept; if none remain, lastHandshake is null.
         if (((Number) handshake).longValue() > 0L) {
            positiveHandshakes.add(handshake);
         }
      }

      // Latest handshake among the peers
      Comparable latest = null;
      // Plain maximum by compareTo: for handshakes 100 and 250 the result is 250.
      Iterator iterator = positiveHandshakes.iterator();
      if (iterator.hasNext()) {
         latest = (Comparable) iterator.next();
         while (iterator.hasNext()) {
            Comparable next = (Comparable) iterator.next();
            if (latest.compareTo(next) < 0) {
               latest = next;
            }
         }
      }

      long rxTotal = 0L;
      // rx and tx are summed over every peer, including peers without a handshake. With no peers,
      // both totals are 0, not null.
      for (PeerStats peer : (Collection<PeerStats>) peers.values()) {
         rxTotal += peer.rxBytes;
      }

      long txTotal = 0L;
      for (PeerStats peer : (Collection<PeerStats>) peers.values()) {
         txTotal += peer.txBytes;
      }

      return new EngineStats(rxTotal, txTotal, (Long) latest);
   }

   public final void startTunnel(TunnelRequest request, List includedApps) throws TunnelException, InterruptedException {
      String config = request.routeEndpoint;
      // Counts start tries from 1 to 3 for the loop and log lines below.
      int attempt = 1;
      // An empty app list leaves the config text as given, including any IncludedApplications line
      // it already has.
      if (!includedApps.isEmpty()) {
         List lines = StringsKt.lines(config);
         ArrayList edited = new ArrayList<>(lines);
         int size = edited.size();

         int interfaceIndex = -1;
         for (int index = 0; index < size; index++) {
            String line = StringsKt.trim((CharSequence) edited.get(index)).toString();
            // Finds the first [Interface] header, trimmed and case-insensitive. Without it there
            // is nowhere to insert the app list, so the start fails with code "bad_config".
            if (line.equalsIgnoreCase("[Interface]")) {
               interfaceIndex = index;
               break;
            }
         }

         if (interfaceIndex < 0) {
            throw new TunnelException("\u067e\u06cc\u06a9\u0631\u0628\u0646\u062f\u06cc \u0627\u06cc\u0646 \u0633\u0631\u0648\u0631 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f.", "bad_config", null);
         }

         // An existing line is found by its key, the text before '=', trimmed and case-insensitive.
         int includedIndex = -1;
         for (int index = 0; index < size; index++) {
            String line = (String) edited.get(index);
            // substringBefore returns the whole line when there is no '=', so the trimmed line
            // itself is compared. The search covers the whole text, not only the Interface
            // section.
            String key = StringsKt.trim(StringsKt.substringBefore(line, '=', line)).toString();
            if (key.equalsIgnoreCase("IncludedApplications")) {
               includedIndex = index;
               break;
            }
         }

         // Packages a and b give "IncludedApplications = a, b".
         String includedLine = "IncludedApplications = " + String.join(", ", includedApps);
         if (includedIndex >= 0) {
            // An existing line is replaced where it stands, in whichever section; otherwise the
            // new line goes directly after the first Interface header.
            edited.set(includedIndex, includedLine);
         } else {
            edited.add(interfaceIndex + 1, includedLine);
         }

         // lines splits on CRLF, LF and CR alike, so rejoining with LF normalises every line
         // break.
         config = String.join("\n", edited);
      }

      Intrinsics.checkNotNullParameter(config, "config");
      List configLines = StringsKt.lines(config);
      boolean hasKeepalive = false;
      // An existing keepalive is found by its key, the text before '='.
      for (Object line : configLines) {
         String key = StringsKt.trim(StringsKt.substringBefore((String) line, '=', (String) line)).toString();
         if (key.equalsIgnoreCase("PersistentKeepalive")) {
            hasKeepalive = true;
            break;
         }
      }

      // The keepalive is appended at the very end of the text, so it lands in whichever section
      // comes last.
      if (!hasKeepalive) {
         ArrayList withKeepalive = new ArrayList<>(StringsKt.lines(config));
         // Drop trailing blank lines before appending the keepalive line
         while (!withKeepalive.isEmpty()) {
            if (!StringsKt.isBlank((CharSequence) withKeepalive.get(withKeepalive.size() - 1))) {
               break;
            }

            withKeepalive.remove(withKeepalive.size() - 1);
         }

         // Fixed value of 25. A config that already sets PersistentKeepalive anywhere keeps its
         // own value.
         withKeepalive.add("PersistentKeepalive = 25");
         config = String.join("\n", withKeepalive);
      }

      WireGuardConfig parsed;
      Exception firstError;
      try {
         // A parse error is logged and reported as bad_config before the backend is touched.
         parsed = WireGuardConfig.parse(new BufferedReader(new StringReader(config)));
         firstError = null;
      } catch (Exception e) {
         Log.e("ExampleTunnel", "config parse failed: " + e.getMessage(), e);
         throw new TunnelException("\u067e\u06cc\u06a9\u0631\u0628\u0646\u062f\u06cc \u0627\u06cc\u0646 \u0633\u0631\u0648\u0631 \u062e\u0648\u0627\u0646\u062f\u0647 \u0646\u0634\u062f.", "bad_config", e);
      }

      // There are up to three tries with a 900 ms pause after each of the first two, so a full
      // failure waits about 1.8 s. An interrupt during the pause propagates as
      // InterruptedException.
      while (attempt < 4) {
         try {
            GoBackend binder = shared.backend();
            SharedComponent handle = shared.tunnel;
            binder.control(3, handle, parsed);
            return;
         } catch (Exception e) {
            // Only the first error is kept as the eventual cause; later ones are just logged.
            if (firstError == null) {
               firstError = e;
            }

            Log.w("ExampleTunnel", "tunnel start attempt " + attempt + "/3 failed: "
                    + e.getClass().getSimpleName() + ": " + e.getMessage());
            if (attempt < 3) {
               Thread.sleep(900L);
            }

            attempt++;
         }
      }

      // Reaching this line means all three tries threw, so firstError has been set.
      Intrinsics.checkNotNull(firstError);
      String simpleName = firstError.getClass().getSimpleName();
      String message = firstError.getMessage();
      Log.e("ExampleTunnel", "tunnel start failed: protocol=" + this.protocol + "; cause=" + simpleName + ": " + message, firstError);
      // The first error is attached as the cause under code engine_start_failed.
      throw new TunnelException("\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f.", "engine_start_failed", firstError);
   }
}
