/*
 * Brings a VPN session up, watches it and takes it down, publishing each stage as a TunnelSnapshot
 * through SnapshotBus. connect filters the app list, checks the device is online, picks or reuses
 * a cached engine for the protocol, starts it, verifies the route carries traffic, and only then
 * publishes CONNECTED and starts two watchdogs: a task posted on the main looper and a periodic
 * background task. The session lives in activeBackend, activeRequest and connectedSince, which
 * connect sets together and failConnection, disconnect and reconcileState clear together. The
 * generation counter moves at each connect, disconnect, reconcile teardown and watchdog-declared
 * death, and connect's verification and checkRouteHealth stop when a value they captured no longer
 * matches it.
 */
package app.tunnel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.amnezia.awg.backend.GoBackend;

import app.secure.storage.DefaultRoute;
import app.secure.storage.EngineStats;
import app.secure.storage.LocalProxy;
import app.secure.storage.RouteState;
import app.secure.storage.SecureStorageCipher;
import app.secure.storage.SingBoxEngine;
import app.secure.storage.TunnelEngine;
import app.secure.storage.TunnelException;
import app.secure.storage.TunnelServiceController;
import app.secure.storage.UnavailableEngine;
import app.secure.storage.WireGuardEngine;
import compat.NetworkHelper;
import kotlin.NoWhenBranchMatchedException;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Orchestrates the VPN lifecycle.
 *
 * The chain: pick the right [TunnelEngine] for the protocol → start it → *prove* the route works →
 * only then report Connected. A failed check tears the route down and reports a reason.
 */
public final class TunnelManager {

    private static final String TAG = "ExampleTunnel";

    /** Route-watchdog timings. */
    private static final long WATCHDOG_INITIAL_MS = 2_000;
    /**
     * Used as both the initial delay and the gap between ticks on scheduler; WATCHDOG_INITIAL_MS
     * only delays the main-looper task.
     */
    private static final long WATCHDOG_PERIOD_MS = 30_000;

    /**
     * Read by cast elsewhere in this class: its aesKey map caches engines by protocol,
     * secureRandom is the TunnelServiceController and rsaCipher the Context passed to engines and
     * TunnelControl.
     */
    public final SecureStorageCipher serviceBinder;
    public final AppInfoLoader splitTunnels;
    /**
     * Only its delegate is read, as the ConnectivityManager for the online check in connect.
     */
    public final NetworkHelper systemServices;
    /**
     * Runs the one-off verifyRoute in connect and the per-tick probeRoute for local-proxy routes
     * in checkRouteHealth.
     */
    public final NetworkHelper routeChecker;

    /**
     * Carries routeWatchdogTask; connect removes any pending post before reposting, and the
     * teardown paths remove it so a post from an earlier session does not linger.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Bumped whenever a session starts or ends; queued work compares against it to tell if it is stale. */
    public final AtomicInteger generation = new AtomicInteger(0);

    /**
     * One thread, so watchdog ticks run one at a time and never overlap.
     */
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Handle of the current periodic tick; cancelWatchdog cancels and nulls it, and connect
     * replaces it only after the route is proven.
     */
    public volatile ScheduledFuture watchdogFuture;
    public final UiTask routeWatchdogTask;

    /**
     * activeBackend, activeRequest and connectedSince form the session: connect sets all three
     * after the engine starts, and failConnection, disconnect and reconcileState clear all three;
     * broadcastConnected and checkRouteHealth return early when either of the first two is null.
     */
    public volatile TunnelEngine activeBackend;
    public volatile TunnelRequest activeRequest;
    public volatile Long connectedSince;
    /**
     * Counters from the previous tick; null on the first tick after connect, and null after every
     * local-proxy tick because those reports carry no counts.
     */
    public volatile Long lastRxBytes;
    public volatile Long lastTxBytes;
    /**
     * Consecutive quiet ticks; a carrying tick or cancelWatchdog resets it to zero.
     */
    public volatile int quietCount;

    /**
     * Hands each helper the application context rather than the caller's.
     */
    public TunnelManager(Context context) {
        serviceBinder = new SecureStorageCipher(context.getApplicationContext());
        splitTunnels = new AppInfoLoader(context.getApplicationContext());
        systemServices = new NetworkHelper(context.getApplicationContext());
        routeChecker = new NetworkHelper(3);

        Log.i(TAG, "tunnel manager created");
        serviceBinder.preStartTunnelService();
        routeWatchdogTask = new UiTask(0, this);
    }

    // ─── Connect ──────────────────────────────────────────────────────────────────────────

    /**
     * Connect, and only return once the route is proven (or has been proven dead).
     *
     * @throws TunnelException for every reason the tunnel could not be brought up.
     */
    public final void connect(TunnelRequest request) throws TunnelException, InterruptedException {
        // Drop blank and uninstalled package names from a per-app split.
        SplitTunnelPolicy profile = request.profile;
        // Per-app mode keeps only names that are non-blank and that PackageManager resolves; an
        // uninstalled package throws NameNotFoundException and continue skips the add. For example
        // ["a", " ", "gone"] with only a installed becomes ["a"].
        if (Intrinsics.areEqual(profile.mode, "perApplication")) {
            PackageManager packageManager = splitTunnels.context.getPackageManager();
            List<String> installedOnly = new ArrayList<>();
            for (Object entry : profile.packageNames) {
                String packageName = (String) entry;
                if (!StringsKt.isBlank(packageName)) {
                    try {
                        packageManager.getApplicationInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }
                    installedOnly.add(packageName);
                }
            }
            // The request is rebuilt only when the sizes differ, so duplicate installed names
            // survive; every other field is copied unchanged.
            if (installedOnly.size() != profile.packageNames.size())
                request = new TunnelRequest(
                        request.serverId, request.displayName, request.protocol,
                        request.routeEndpoint, request.profileId,
                        new SplitTunnelPolicy(profile.mode, installedOnly, profile.routes));
        }
        // A per-app split with no apps left is an error.
        if (Intrinsics.areEqual(request.profile.mode, "perApplication") && request.profile.packageNames.isEmpty()) {
            // profile is still the original policy, so the first message is chosen when the caller
            // named no apps at all and the second when it named apps but none are installed.
            String message = (profile.packageNames.isEmpty())
                    ? "\u0647\u06cc\u0686 \u0628\u0627\u0632\u06cc \u0628\u0631\u0627\u06cc \u0639\u0628\u0648\u0631 \u0627\u0632 \u062a\u0648\u0646\u0644 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a."
                    : "\u0647\u06cc\u0686\u200c\u06a9\u062f\u0627\u0645 \u0627\u0632 \u0628\u0627\u0632\u06cc\u200c\u0647\u0627\u06cc \u0627\u0646\u062a\u062e\u0627\u0628\u200c\u0634\u062f\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u0646\u0635\u0628 \u0646\u06cc\u0633\u062a.";
            throw new TunnelException(message, "empty_split", null);
        }

        // The online check runs before any session state is touched, so a device_offline failure
        // leaves a running session and its watchdogs alone. A missing ConnectivityManager, no
        // active network or no INTERNET capability all fail the same way.
        ConnectivityManager connectivity = (ConnectivityManager) systemServices.delegate;
        Network net = null;
        if (connectivity != null)
            net = connectivity.getActiveNetwork();
        NetworkCapabilities caps = null;
        if (net != null)
            caps = connectivity.getNetworkCapabilities(net);
        if (!(caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)))
            throw new TunnelException("\u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u06af\u0648\u0634\u06cc \u0648\u0635\u0644 \u0646\u06cc\u0633\u062a.",
                    "device_offline", null);

        // Stop any watchdog left from a previous session.
        mainHandler.removeCallbacks(routeWatchdogTask);
        // Session fields are cleared before the generation bump, so a watchdog tick that reads
        // them now sees no session and returns.
        cancelWatchdog();
        activeBackend = null;
        activeRequest = null;
        connectedSince = null;

        // Everything below may be superseded by a disconnect, a teardown, or a newer connect.
        int attempt = generation.incrementAndGet();

        // Reuse the engine for this protocol, creating it on first use.
        LinkedHashMap engines = (LinkedHashMap) serviceBinder.aesKey;
        // Engines are created once per protocol and kept for later connects; an unknown protocol
        // gets an UnavailableEngine that is cached too. The two WireGuardEngine cases differ only
        // in the protocol and label strings passed.
        Object engine = engines.get(request.protocol);
        if (engine == null) {
            switch (request.protocol) {
                case "singbox":
                    engine = new SingBoxEngine((Context) serviceBinder.rsaCipher);
                    break;
                case "amnezia_wireguard":
                    engine = new WireGuardEngine((TunnelServiceController) serviceBinder.secureRandom,
                            request.protocol, "\u0622\u0645\u0646\u0632\u06cc\u0627", (String) serviceBinder.preferencesName);
                    break;
                case "wireguard":
                    engine = new WireGuardEngine((TunnelServiceController) serviceBinder.secureRandom,
                            request.protocol, "\u0648\u0627\u06cc\u0631\u06af\u0627\u0631\u062f", (String) serviceBinder.preferencesName);
                    break;
                default:
                    engine = new UnavailableEngine(request.protocol, request.protocol);
                    break;
            }
            engines.put(request.protocol, engine);
        }
        TunnelEngine backend = (TunnelEngine) engine;

        // Clear any stale session first.
        if (request.protocol.equals("singbox")) {
            ((TunnelServiceController) serviceBinder.secureRandom).shutdown();
        } else {
            TunnelControl.stopService((Context) serviceBinder.rsaCipher);
        }

        // 0x1F8 sets bits 0x8 through 0x100, so only stage, serverId and protocol survive into the
        // CONNECTING snapshot.
        SnapshotBus.publish(new TunnelSnapshot(
                TunnelStage.CONNECTING, request.serverId, request.protocol, null, null, null, null, null, null, 0x1F8));

        try {
            // A start failure publishes FAILED and rethrows; 0x178 clears since, the counters, the
            // handshake and errorCode but keeps errorMessage. The session fields stay null from
            // the clearing above.
            backend.start(request);
        } catch (TunnelException ex) {
            SnapshotBus.publish(new TunnelSnapshot(
                    TunnelStage.FAILED, request.serverId, request.protocol, null, null, null, null, ex.getMessage(), null, 0x178));
            throw ex;
        }

        // The session is recorded before verification, so a disconnect arriving meanwhile finds
        // activeBackend and stops this engine.
        long since = System.currentTimeMillis();
        activeBackend = backend;
        activeRequest = request;
        connectedSince = since;

        // 0x1F0 leaves bit 0x8 clear, so VERIFYING carries since along with serverId and protocol.
        SnapshotBus.publish(new TunnelSnapshot(
                TunnelStage.VERIFYING, request.serverId, request.protocol, since, null, null, null, null, null, 0x1F0));

        // Prove the route carries traffic.
        TrafficVerdict verdict;
        try {
            GenerationCondition condition = new GenerationCondition(this, attempt);
            // The engine's route state picks the check: DefaultRoute verifies with no port, a
            // LocalProxy through its port, and any other state throws
            // NoWhenBranchMatchedException, which the catch below reports as route_blocked.
            RouteState route = backend.getStatus();
            if (route.equals(DefaultRoute.INSTANCE)) {
                verdict = routeChecker.verifyRoute(null, condition);
            } else {
                if (!(route instanceof LocalProxy)) {
                    throw new NoWhenBranchMatchedException();
                }
                verdict = routeChecker.verifyRoute(((LocalProxy) route).port, condition);
            }
        } catch (Exception ex) {
            // Any exception from the check tears down; FAILED is published only if no newer
            // connect, disconnect or reconcile moved the generation meanwhile, and the thrown
            // TunnelException keeps the cause.
            Log.e(TAG, "route check failed to run: " + ex.getMessage(), ex);
            failConnection(request, "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0646\u0634\u062f.",
                    "route_blocked", generation.get() == attempt);
            throw new TunnelException("\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0631\u0633\u06cc \u0646\u0634\u062f.",
                    "route_blocked", ex);
        }
        if (generation.get() != attempt) return; // Superseded while we were measuring.
        // The generation still matches here, so failConnection is told to publish.
        if (!verdict.carriesTraffic) {
            Log.w(TAG, "route did not carry traffic: " + verdict.detail);
            failConnection(request, "\u0627\u06cc\u0646 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646 \u0631\u0627\u0647 \u0631\u0627 \u0628\u0633\u062a.",
                    "route_blocked", true);
            throw new TunnelException("\u0627\u06cc\u0646 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646 \u0631\u0627\u0647 \u0631\u0627 \u0628\u0633\u062a.",
                    "route_blocked", null);
        }
        Log.i(TAG, "route carries traffic: " + verdict.detail);

        // Only the default route gets a fallback.
        if (backend.getStatus().equals(DefaultRoute.INSTANCE)) {
            try {
                backend.startFallback(request);
            } catch (TunnelException ex) {
                String message = ex.getMessage();
                failConnection(request,
                        message == null ? "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f." : message,
                        "route_blocked", true);
                throw ex;
            }
        }

        // Reads the session set above; 0x180 clears only the error fields, so the engine's rx, tx
        // and handshake are published.
        broadcastConnected();
        // Schedule the main-thread task and the periodic route check.
        mainHandler.removeCallbacks(routeWatchdogTask);
        // Removing first leaves a single pending post, which runs two seconds after CONNECTED.
        mainHandler.postDelayed(routeWatchdogTask, WATCHDOG_INITIAL_MS);
        // Resetting the baseline makes the first tick see previousRx as null, so that tick is
        // judged only by handshake age.
        quietCount = 0;
        lastRxBytes = null;
        lastTxBytes = null;
        // Ticks start 30 s after connect and then run 30 s after each previous tick ends; the task
        // is built with attempt, this session's generation.
        watchdogFuture = scheduler.scheduleWithFixedDelay(
                new BackgroundTask(this, attempt, 0), WATCHDOG_PERIOD_MS, WATCHDOG_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    /** Tear down the route, and report why if asked to. */
    public final void failConnection(TunnelRequest request, String message, String code, boolean ownGeneration)
            throws InterruptedException {
        // Tears down unconditionally, shutting the controller and stopping the service whatever
        // the protocol, then clears the session; ownGeneration only decides whether FAILED is
        // published, where 0x78 keeps errorMessage and errorCode.
        cancelWatchdog();
        mainHandler.removeCallbacks(routeWatchdogTask);
        ((TunnelServiceController) serviceBinder.secureRandom).shutdown();
        TunnelControl.stopService((Context) serviceBinder.rsaCipher);
        activeBackend = null;
        activeRequest = null;
        connectedSince = null;
        if (!ownGeneration) return;
        SnapshotBus.publish(new TunnelSnapshot(
                TunnelStage.FAILED, request.serverId, request.protocol, null, null, null, null, message, code, 0x78));
    }

    // ─── Disconnect ──────────────────────────────────────────────────────────────────────

    public final void disconnect() throws InterruptedException {
        // The session is read into locals before teardown; bumping the generation next makes a
        // connect still verifying return at its generation check and makes pending watchdog ticks
        // stale.
        TunnelEngine backend = activeBackend;
        TunnelRequest request = activeRequest;

        // Teardown owns the session from here.
        generation.incrementAndGet();
        cancelWatchdog();

        if (backend == null) {
            // Nothing the manager tracks; still make sure the service is not hanging around.
            if (!serviceBinder.isTunnelRunning()) return;
            mainHandler.removeCallbacks(routeWatchdogTask);
            TunnelServiceController controller = (TunnelServiceController) serviceBinder.secureRandom;
            Log.i(TAG, "stopping the tunnel service");
            // Both stop steps are best effort; their failures are ignored.
            try {
                GoBackend serviceBackend = controller.backend();
                serviceBackend.control(1, controller.tunnel, null);
            } catch (Throwable e) {
                // The failure value is discarded and the next stop step still runs.
                ResultKt.createFailure(e);
            }
            try {
                ((Context) controller.context).stopService(
                        new Intent((Context) controller.context, GoBackend.VpnService.class));
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
            TunnelControl.stopService((Context) serviceBinder.rsaCipher);
            // IDLE was built with 510, which is 0x1FE, so every field but stage is null.
            SnapshotBus.publish(TunnelSnapshot.IDLE);
            return;
        }

        mainHandler.removeCallbacks(routeWatchdogTask);

        // serverId and protocol come from the captured request when there is one; 0x1F8 nulls the
        // rest.
        SnapshotBus.publish(new TunnelSnapshot(
                TunnelStage.DISCONNECTING,
                request != null ? Integer.valueOf(request.serverId) : null,
                request != null ? request.protocol : null,
                null, null, null, null, null, null, 0x1F8));

        // The engine is stopped first, then the controller and service whatever the protocol, and
        // only afterwards are the fields cleared and IDLE published.
        backend.stop();
        ((TunnelServiceController) serviceBinder.secureRandom).shutdown();
        TunnelControl.stopService((Context) serviceBinder.rsaCipher);

        activeBackend = null;
        activeRequest = null;
        connectedSince = null;

        SnapshotBus.publish(TunnelSnapshot.IDLE);
    }

    // ─── Watchdog ────────────────────────────────────────────────────────────────────────

    /** Emit one Connected snapshot built from the backend's current stats. */
    public final void broadcastConnected() {
        // Reads each session field once into a local; with no session nothing is published.
        TunnelEngine backend = activeBackend;
        TunnelRequest request = activeRequest;
        if (!(backend != null && request != null)) return;
        EngineStats stats = backend.getStats();
        SnapshotBus.publish(new TunnelSnapshot(
                TunnelStage.CONNECTED, request.serverId, request.protocol, connectedSince,
                stats.rxBytes, stats.txBytes, stats.lastHandshake, null, null, 0x180));
    }

    /** One watchdog tick: confirm the route still carries traffic; report it dead after two quiet ticks. */
    public final void checkRouteHealth(int expectedGeneration) throws IOException, InterruptedException {
        // Returns when there is no session or the generation has moved since this tick's session
        // began, so ticks from an older session do nothing.
        TunnelEngine backend = activeBackend;
        TunnelRequest request = activeRequest;
        if (!(backend != null && request != null)) return;
        if (generation.get() != expectedGeneration) return;

        long now = System.currentTimeMillis();
        Long previousRx = lastRxBytes;
        Long previousTx = lastTxBytes;
        RouteState route = backend.getStatus();
        LivenessReport report;
        if (route.equals(DefaultRoute.INSTANCE)) {
            EngineStats stats = backend.getStats();
            Long rx = stats.rxBytes;
            Long handshake = stats.lastHandshake;
            Long tx = stats.txBytes;
            boolean carriesTraffic;
            // Rising rx proves traffic outright. Otherwise the tick is quiet if tx rose with rx
            // flat (all four counters known) or the handshake is absent, non-positive or stale
            // against now, which reads it as epoch millis. Example: rx 1000→1000 with tx 500→800
            // is quiet; previousRx null with a handshake 60 000 ms old carries.
            if (previousRx == null || rx == null || rx <= previousRx) {
                // Quiet if bytes went out with nothing received, or the handshake is missing or over five minutes old.
                if (previousTx != null && tx != null && previousRx != null && rx != null && tx > previousTx && rx <= previousRx
                        || handshake == null || handshake <= 0L || now - handshake > 300000L) {
                    carriesTraffic = false;
                } else {
                    carriesTraffic = true;
                }
            } else {
                carriesTraffic = true;
            }
            report = new LivenessReport(carriesTraffic, "handshake=" + handshake + "; rx=" + rx + "; tx=" + tx, rx, tx);
        } else {
            if (!(route instanceof LocalProxy)) {
                throw new NoWhenBranchMatchedException();
            }
            // Local-proxy routes have no counters, so liveness comes from a fresh probe through
            // the proxy port and the report's rx and tx are null.
            TrafficVerdict probe = routeChecker.probeRoute(((LocalProxy) route).port, 4000);
            report = new LivenessReport(probe.carriesTraffic, probe.detail, null, null);
        }

        // The baseline is overwritten on every tick, quiet or not, so each comparison is against
        // the tick just before.
        lastRxBytes = report.rxBytes;
        lastTxBytes = report.txBytes;

        if (report.carriesTraffic) {
            quietCount = 0;
            return;
        }

        // Example: quiet then quiet gives counts 1 and 2 and ends the session on the second tick;
        // quiet, carrying, quiet never gets past 1.
        quietCount++;
        Log.w(TAG, "route went quiet (" + quietCount + "): " + report.detail);
        if (quietCount < 2) return;
        // The generation is checked again because a disconnect or reconnect may have happened
        // during the probe. It is bumped before teardown, in the same atomic step as the check, so
        // that other queued work for this session turns stale.
        if (!generation.compareAndSet(expectedGeneration, expectedGeneration + 1)) return;

        // Two quiet ticks in a row: end this session and report the route as dead.
        failConnection(request, "\u0627\u06cc\u0646 \u0631\u0627\u0647 \u0627\u0632 \u06a9\u0627\u0631 \u0627\u0641\u062a\u0627\u062f.",
                "route_died", true);
    }

    // ─── Reconcile ───────────────────────────────────────────────────────────────────────

    /** Bring the published state back in line with the real service. */
    public final void reconcileState() {
        // Four cases: service running with no session publishes CONNECTED without details (504 is
        // 0x1F8, and serverId and protocol are passed null); running with a session, or stopped
        // with none, changes nothing; stopped with a session clears it.
        boolean connected = serviceBinder.isTunnelRunning();
        if (connected && activeBackend == null) {
            // A tunnel is running that this manager did not start.
            SnapshotBus.publish(new TunnelSnapshot(
                    TunnelStage.CONNECTED, null, null, null, null, null, null, null, null, 504));
            return;
        }
        if (connected || activeBackend == null) return;

        // The manager believed it was connected, but the service is no longer running.
        cancelWatchdog();
        // The bump makes pending watchdog ticks and any connect still verifying stale, as
        // disconnect does.
        generation.incrementAndGet();
        activeBackend = null;
        activeRequest = null;
        connectedSince = null;
        mainHandler.removeCallbacks(routeWatchdogTask);
        SnapshotBus.publish(TunnelSnapshot.IDLE);
    }

    // ─── Internals ───────────────────────────────────────────────────────────────────────

    public final void cancelWatchdog() {
        // cancel(false) does not interrupt a tick already running; quietCount is reset so the next
        // session counts from zero.
        Future future = watchdogFuture;
        if (future != null) future.cancel(false);
        watchdogFuture = null;
        quietCount = 0;
    }
}
