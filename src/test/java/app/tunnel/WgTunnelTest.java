/*
 * Tests the WireGuard and AmneziaWG path through the same plugin and tunnel manager. A connect
 * request carries a text config in routeEndpoint. The manager starts it through the
 * TunnelServiceController held in manager.serviceBinder.secureRandom, and GoBackend fields expose
 * the applied config and the live tunnel. A local HTTP server answers every probe with the code
 * held in probeCode, so a test can switch verification between success and failure. Unlike the
 * sing-box tests, call() only idles the main looper, since no Android service has to be stepped.
 */
package app.tunnel;

import static app.tunnel.TunnelStage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.secure.storage.TunnelServiceController;
import app.secure.storage.WireGuardEngine;
import com.sun.net.httpserver.HttpServer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.BufferedReader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.amnezia.awg.backend.GoBackend;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.amnezia.awg.config.WireGuardConfig;

@RunWith(RobolectricTestRunner.class)
public class WgTunnelTest {
    /**
     * Base64 of 32 bytes, the size a key field takes, used for both the private and the public
     * key.
     */
    static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
    static final String CONFIG = "[Interface]\nPrivateKey = " + KEY + "\nAddress = 10.8.0.2/32\nJc = 4\nJmin = 40\nJmax = 70\nH1 = 1\n\n"
            + "[Peer]\nPublicKey = " + KEY + "\nAllowedIPs = 0.0.0.0/0\nEndpoint = vpn.example.com:51820\n";
    /**
     * Read on every probe request; setting 503 makes verification fail with route_blocked.
     */
    final AtomicInteger probeCode = new AtomicInteger(204);
    final List<TunnelStage> stages = new ArrayList<>();
    final Context app = RuntimeEnvironment.getApplication();
    HttpServer server;
    TunnelPlugin plugin;
    TunnelManager manager;

    @Before
    public void setUp() throws Exception {
        // Binds the wildcard address on a free port, which is then reached through localhost.
        server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", x -> { x.sendResponseHeaders(probeCode.get(), -1); x.close(); });
        server.start();
        System.setProperty("velmetec.probe.url", "http://localhost:" + server.getAddress().getPort() + "/generate_204");
        PackageInfo racer = new PackageInfo();
        racer.packageName = "com.example.racer";
        racer.applicationInfo = new ApplicationInfo();
        racer.applicationInfo.packageName = racer.packageName;
        shadowOf(app.getPackageManager()).installPackage(racer);
        ShadowVpnService.setPrepareResult(null);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity()).setNetworkCapabilities(connectivity().getActiveNetwork(), internet);
        TunnelManagerHolder.manager = null;
        SnapshotBus.snapshot = TunnelSnapshot.IDLE;
        SnapshotBus.listeners.clear();
        SnapshotBus.listeners.add((function.Transform) s -> stages.add(((TunnelSnapshot) s).stage));
        plugin = new TunnelPlugin(app, new BinaryMessenger(), new VpnPermissionResultHandler());
        manager = plugin.service;
    }

    @After
    public void tearDown() {
        // Cancels the watchdog and shuts down the controller so no backend tunnel survives into
        // the next test.
        manager.cancelWatchdog();
        controller().shutdown();
        server.stop(0);
    }

    /**
     * The config travels in routeEndpoint and profileId stays empty, the reverse of the sing-box
     * request.
     */
    static Map<String, Object> request(String protocol, String config, Object... apps) {
        return Map.of("serverId", 7, "displayName", "Frankfurt", "protocol", protocol, "routeEndpoint", config, "profileId", "",
                "profile", Map.of("mode", "perApplication", "packageNames", List.of(apps), "routes", List.of()));
    }

    ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    TunnelServiceController controller() {
        // The controller is read from the secureRandom field of serviceBinder.
        return (TunnelServiceController) manager.serviceBinder.secureRandom;
    }

    /** Calls the plugin as the Dart side would; answers "ok", the value, or "code: message". */
    Object call(String method, Object args) throws InterruptedException {
        Object[] out = new Object[1];
        plugin.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            @Override public void success(Object r) { out[0] = r == null ? "ok" : r; }
            @Override public void error(String code, String message, Object details) { out[0] = code + ": " + message; }
            @Override public void notImplemented() { }
        });
        // Up to 1000 idles with 20 ms sleeps, about 20 seconds; the idle after the loop flushes
        // work posted alongside the answer.
        for (int i = 0; out[0] == null && i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return out[0];
    }

    @Test
    public void connectsThroughAmneziaWgThenDisconnects() throws Exception {
        // A blank entry and an uninstalled package are dropped, leaving only the installed one in
        // the tracked request.
        assertEquals("ok", call("connect", request("amnezia_wireguard", CONFIG, "com.example.racer", " ", "not.installed")));
        assertEquals(List.of(CONNECTING, VERIFYING, CONNECTED), stages);
        TunnelSnapshot up = SnapshotBus.snapshot;
        assertEquals(Integer.valueOf(7), up.serverId);
        // Handshake time, received bytes and connect time are all filled in once the tunnel is up.
        assertTrue(up.lastHandshake > 0 && up.rxBytes > 0 && up.since != null);
        assertEquals(List.of("com.example.racer"), manager.activeRequest.profile.packageNames);
        GoBackend backend = controller().backend();
        // The fallback start limits the tunnel to the app itself.
        assertEquals(app.getPackageName(), backend.currentConfig.iface.get("includedapplications"));
        // Polls up to 2 seconds for the backend's status job to finish.
        for (int i = 0; backend.statusJob != null && i < 100; i++) Thread.sleep(20);
        assertNull("the status job ends once it sees the handshake", backend.statusJob);
        stages.clear();
        assertEquals("ok", call("disconnect", null));
        assertEquals(List.of(DISCONNECTING, IDLE), stages);
        assertNull(backend.currentTunnel);
    }

    @Test
    public void editsExistingIncludedApplicationsAndKeepaliveByKey() throws Exception {
        // The config already has an IncludedApplications line and a PersistentKeepalive line,
        // which start must edit in place.
        String config = CONFIG.replace("[Peer]\n", "IncludedApplications = old.app\n[Peer]\nPersistentKeepalive = 10\n");
        // Starts the engine directly, bypassing the plugin, with "wireguard", "" and "own" as
        // constructor arguments.
        new WireGuardEngine(controller(), "wireguard", "", "own").start(TunnelRequest.fromMap(request("wireguard", config, "com.example.racer")));
        WireGuardConfig running = controller().backend().currentConfig;
        // Keys are read back lower-cased; the requested package replaces old.app, and the
        // keepalive of 10 is kept.
        assertEquals("com.example.racer", running.iface.get("includedapplications"));
        assertEquals("10", running.peers.get(0).get("persistentkeepalive"));
    }

    @Test
    public void connectErrors() throws Exception {
        // No packages gives empty_split with one message; only uninstalled or blank entries give
        // empty_split with a different one.
        assertTrue(call("connect", request("wireguard", CONFIG)).toString().matches("empty_split: .*\u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0634\u062f\u0647.*"));
        assertTrue(call("connect", request("wireguard", CONFIG, "not.installed", "")).toString().matches("empty_split: .*\u0646\u0635\u0628 \u0646\u06cc\u0633\u062a.*"));
        // Without the PrivateKey line the config is rejected with bad_config and the stage ends
        // FAILED.
        assertTrue(call("connect", request("wireguard", CONFIG.replaceAll("PrivateKey.*\n", ""), "com.example.racer")).toString().startsWith("bad_config: "));
        assertEquals(FAILED, SnapshotBus.snapshot.stage);
        // An unknown protocol gives engine_unavailable, and arguments that are not a map give
        // bad_request.
        assertTrue(call("connect", request("openvpn", CONFIG, "com.example.racer")).toString().startsWith("engine_unavailable: "));
        assertTrue(call("connect", "not a map").toString().startsWith("bad_request: "));
        probeCode.set(503);
        // A 503 probe fails verification with route_blocked, and the backend tunnel is torn down.
        assertTrue(call("connect", request("wireguard", CONFIG, "com.example.racer")).toString().startsWith("route_blocked: "));
        assertEquals("route_blocked", SnapshotBus.snapshot.errorCode);
        assertNull(controller().backend().currentTunnel);
        // Runs last because clearing the active network info leaves every later connect offline.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        assertTrue(call("connect", request("wireguard", CONFIG, "com.example.racer")).toString().startsWith("device_offline: "));
    }

    @Test
    public void disconnectWhileVerifyingEndsTheConnectWithoutAReport() throws Exception {
        // A 503 probe keeps the connect from verifying, so it is still in VERIFYING when the
        // disconnect arrives.
        probeCode.set(503);
        Object[] connect = new Object[1];
        plugin.onMethodCall(new MethodCall("connect", request("wireguard", CONFIG, "com.example.racer")), new MethodChannel.Result() {
            @Override public void success(Object r) { connect[0] = "ok"; }
            @Override public void error(String code, String message, Object details) { connect[0] = code; }
            @Override public void notImplemented() { }
        });
        // Waits up to about 5 seconds for the VERIFYING stage to be published.
        for (int i = 0; !stages.contains(VERIFYING) && i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("ok", call("disconnect", null));
        // The interrupted connect answers success rather than route_blocked, and no FAILED stage
        // is published.
        assertEquals("ok", connect[0]);
        assertEquals(List.of(CONNECTING, VERIFYING, DISCONNECTING, IDLE), stages);
    }

    @Test
    public void watchdogRefreshesThenEndsAQuietRoute() throws Exception {
        call("connect", request("wireguard", CONFIG, "com.example.racer"));
        stages.clear();
        // Advancing two seconds while connected publishes CONNECTED again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of(CONNECTED), stages);
        int generation = manager.generation.get();
        // Called on the test thread because no service has to be stepped for the check to finish.
        manager.checkRouteHealth(generation);
        assertEquals("a fresh tunnel is healthy", 0, manager.quietCount);
        // Shutting down the controller kills the tunnel, so the next two checks end the route with
        // route_died.
        controller().shutdown();
        manager.checkRouteHealth(generation);
        manager.checkRouteHealth(generation);
        assertEquals("route_died", SnapshotBus.snapshot.errorCode);
        stages.clear();
        // Four more seconds bring only a single FAILED entry, so the periodic publishing seen
        // while connected has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("the refresh stopped", List.of(FAILED), stages);
    }

    @Test
    public void reconcilesWithTheRunningTunnel() throws Exception {
        TunnelServiceController controller = controller();
        // Brings a tunnel up on the backend without going through the manager.
        controller.backend().control(3, controller.tunnel, WireGuardConfig.parse(new BufferedReader(new StringReader(CONFIG))));
        // Status picks up the running tunnel as CONNECTED, with a null serverId because no request
        // is tracked.
        call("status", null);
        assertEquals(CONNECTED, SnapshotBus.snapshot.stage);
        assertNull(SnapshotBus.snapshot.serverId);
        assertEquals("ok", call("disconnect", null));
        assertNull("an untracked tunnel is stopped", controller.backend().currentTunnel);
        assertEquals(IDLE, SnapshotBus.snapshot.stage);
        // After a tracked connect, the tunnel is killed outside the manager; status then finds no
        // tunnel and reports IDLE.
        call("connect", request("wireguard", CONFIG, "com.example.racer"));
        controller.shutdown();
        call("status", null);
        assertEquals(IDLE, SnapshotBus.snapshot.stage);
    }
}
