/*
 * Exercises the sing-box tunnel path under Robolectric. A plugin method call goes through the
 * tunnel manager, which starts SingBoxService, and the test reads the service's ResultReceiver
 * replies and the VpnService.Builder settings it applied. A local HTTP server that answers every
 * path with 204 becomes the probe URL through a system property. Static state in TunnelControl,
 * TunnelManagerHolder, SnapshotBus and the Tun shadow outlives a single test, so setUp resets it.
 * Android's part in the service lifecycle is played by hand: step() delivers started-service
 * intents and destroys self-stopped services, and call() and await() keep stepping until their
 * work finishes.
 */
package app.tunnel;

import static app.tunnel.TunnelStage.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ResultReceiver;

import app.secure.storage.LocalProxy;
import com.sun.net.httpserver.HttpServer;
import host.ShadowTunBuilder;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import support.TunnelConfig;

/** Jobs 9, 11, 12 (sing-box) and 14: SingBoxEngine, SingBoxService and its platform calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SingBoxTunnelTest.Tun.class)
public class SingBoxTunnelTest {
    /**
     * Minimal sing-box config with one direct outbound that the route also ends on, so a connect
     * needs no remote server.
     */
    static final String CONFIG = "{\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}],\"route\":{\"final\":\"direct\"}}";
    /**
     * Exact message expected when the service cannot start; it is compared verbatim with both
     * service replies and plugin error strings.
     */
    static final String FAILED_START = "\u0627\u062a\u0635\u0627\u0644 \u0628\u0631\u0642\u0631\u0627\u0631 \u0646\u0634\u062f.";
    final Context app = RuntimeEnvironment.getApplication();
    final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    /**
     * Stage of every snapshot published on SnapshotBus, in publish order, filled by the listener
     * added in setUp.
     */
    final List<TunnelStage> stages = new ArrayList<>();
    /**
     * Service replies flattened to "code" or "code message" strings; tests poll with a timeout, so
     * a missing reply shows as null rather than a hang.
     */
    final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * With a null handler, onReceiveResult runs on whichever thread sends the result. Example:
     * code 2 with message M is stored as "2 M", and code 1 with no bundle as "1".
     */
    final ResultReceiver receiver = new ResultReceiver(null) {
        @Override protected void onReceiveResult(int code, Bundle data) {
            replies.add(code + (data == null ? "" : " " + data.getString("ir.velmetec.tunnel.MESSAGE")));
        }
    };
    /**
     * Controller for the running SingBoxService, or null when none runs; step() and the tests
     * clear it after destroy so the next start builds a fresh one.
     */
    ServiceController<SingBoxService> service;
    HttpServer server;
    TunnelPlugin plugin;

    /** The host runner's builder shadow, keeping the builder to read what openTun set. */
    @Implements(VpnService.Builder.class)
    public static class Tun extends ShadowTunBuilder {
        /**
         * Static and never reset, so a test reads it only after its own establish() has run.
         */
        static VpnService.Builder last;
        static ParcelFileDescriptor tun;

        @Implementation
        @Override
        protected ParcelFileDescriptor establish() throws java.io.IOException {
            // Keeps the builder before delegating so tests can read its private fields by
            // reflection once the tunnel is open.
            last = real;
            return tun = super.establish();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free ephemeral port, which is read back when the probe URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 tells HttpExchange there is no body, so every probe gets a bare 204.
        server.createContext("/", x -> { x.sendResponseHeaders(204, -1); x.close(); });
        server.start();
        System.setProperty("velmetec.probe.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/generate_204");
        // A null prepare result means VpnService.prepare reports permission as already granted, so
        // connect never waits on a consent screen.
        ShadowVpnService.setPrepareResult(null);
        // Gives the active network the internet capability so connect does not treat the device as
        // offline.
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // Installs exactly one package; "not.installed" is left out so tests can check that
        // unknown packages are dropped from per-app lists.
        PackageInfo racer = new PackageInfo();
        racer.packageName = "com.example.racer";
        racer.applicationInfo = new ApplicationInfo();
        racer.applicationInfo.packageName = racer.packageName;
        shadowOf(app.getPackageManager()).installPackage(racer);
        // The static holders survive between tests in one process and are cleared here before a
        // fresh plugin is built.
        TunnelControl.running = false;
        TunnelManagerHolder.manager = null;
        SnapshotBus.snapshot = TunnelSnapshot.IDLE;
        SnapshotBus.listeners.clear();
        // Cast to the listener type SnapshotBus holds; each published snapshot adds its stage to
        // stages.
        SnapshotBus.listeners.add((function.Transform) s -> stages.add(((TunnelSnapshot) s).stage));
        plugin = new TunnelPlugin(app, new BinaryMessenger(), new VpnPermissionResultHandler());
    }

    @After
    public void tearDown() {
        // Cancels the scheduled health check so it cannot fire into the next test.
        plugin.service.cancelWatchdog();
        if (service != null) service.destroy();
        server.stop(0);
    }

    /**
     * Builds the map the Dart side sends. The sing-box config goes under profileId and
     * routeEndpoint stays empty. Example: request(CONFIG, "all") gives mode "all" with an empty
     * packageNames list.
     */
    static Map<String, Object> request(String config, String mode, Object... apps) {
        return Map.of("serverId", 3, "displayName", "Tehran", "protocol", "singbox", "routeEndpoint", "", "profileId", config,
                "profile", Map.of("mode", mode, "packageNames", List.of(apps), "routes", List.of()));
    }

    /** Plays Android's part: runs started services, destroys self-stopped ones, idles the main looper. */
    void step() {
        // Idles first so work posted to the main looper, which may start services, runs before the
        // started-service queue is drained.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent it returns, so the loop ends once the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // The manager also pre-starts the AmneziaWG service, which this test does not run.
            if (!intent.getComponent().getClassName().equals(SingBoxService.class.getName())) continue;
            // The service is created once and later intents go to the same instance, as Android
            // does for a running service.
            if (service == null) service = Robolectric.buildService(SingBoxService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        // In Robolectric, stopSelf only marks the service; destroying it here and nulling the
        // field imitates the system.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** Runs work off the main thread while stepping, as the plugin's executor would. */
    void await(ThrowingRunnable work) throws Exception {
        // One-element array because the lambda cannot assign a local; it carries the worker's
        // exception back to the test thread.
        Exception[] failure = new Exception[1];
        Thread thread = new Thread(() -> { try { work.run(); } catch (Exception e) { failure[0] = e; } });
        thread.start();
        // Steps up to 1500 times with 20 ms sleeps, about 30 seconds, so service starts and stops
        // the worker causes are delivered while it waits.
        for (int i = 0; thread.isAlive() && i < 1500; i++) { step(); Thread.sleep(20); }
        // One more step after the worker ends delivers any start or stop it requested at the last
        // moment.
        step();
        if (failure[0] != null) throw failure[0];
    }

    interface ThrowingRunnable { void run() throws Exception; }

    /**
     * Answers "ok" for a null success, the value otherwise, or "code: message" for an error.
     * notImplemented leaves the slot null, so the call returns null after about 30 seconds of
     * stepping.
     */
    Object call(String method, Object args) throws Exception {
        Object[] out = new Object[1];
        plugin.onMethodCall(new MethodCall(method, args), new MethodChannel.Result() {
            @Override public void success(Object r) { out[0] = r == null ? "ok" : r; }
            @Override public void error(String code, String message, Object details) { out[0] = code + ": " + message; }
            @Override public void notImplemented() { }
        });
        for (int i = 0; out[0] == null && i < 1500; i++) { step(); Thread.sleep(20); }
        return out[0];
    }

    SingBoxService startService(String config) {
        // The receiver rides in the REPLY extra; every service reply in these tests comes through
        // it.
        Intent intent = new Intent(app, SingBoxService.class).putExtra("ir.velmetec.tunnel.REPLY", receiver);
        // A null config leaves the CONFIG extra out so the refusal path can be tested.
        if (config != null) intent.putExtra("ir.velmetec.tunnel.CONFIG", config);
        // Builds and starts the service directly instead of through step(), with start id 1.
        service = Robolectric.buildService(SingBoxService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    @Test
    public void connectsThroughTheLocalProxyThenDisconnects() throws Exception {
        // One installed and one uninstalled package are requested; the builder's allowed list
        // below must hold only the installed one.
        assertEquals("ok", call("connect", request(CONFIG, "perApplication", "com.example.racer", "not.installed")));
        assertEquals(List.of(CONNECTING, VERIFYING, CONNECTED), stages);
        assertEquals(Integer.valueOf(3), SnapshotBus.snapshot.serverId);
        assertTrue(TunnelControl.running);
        // Local proxy port, kept so the end of the test can check that nothing listens on it any
        // more.
        int port = ((LocalProxy) plugin.service.activeBackend.getStatus()).port;
        // allowedApplications sits in the builder's private mConfig, so it is read by reflection.
        List<?> apps = ReflectionHelpers.getField(ReflectionHelpers.getField(Tun.last, "mConfig"), "allowedApplications");
        assertEquals(List.of("com.example.racer"), apps);

        // Job 12: the health tick probes through the proxy; with the proxy gone two ticks end the route.
        int generation = plugin.service.generation.get();
        // Runs in await because a failed check stops the service, and that stop has to be
        // delivered by step().
        await(() -> plugin.service.checkRouteHealth(generation));
        assertEquals(0, plugin.service.quietCount);
        // With the proxy closed, the first failed tick leaves the stage CONNECTED and the second
        // ends the route with route_died.
        service.get().closeServer();
        await(() -> plugin.service.checkRouteHealth(generation));
        assertEquals(CONNECTED, SnapshotBus.snapshot.stage);
        await(() -> plugin.service.checkRouteHealth(generation));
        assertEquals("route_died", SnapshotBus.snapshot.errorCode);
        // step() destroyed the self-stopped service and nulled the field.
        assertNull("the service was stopped", service);

        assertEquals("ok", call("connect", request(CONFIG, "perApplication", "com.example.racer")));
        // Cleared after the reconnect so only the disconnect's stages are compared.
        stages.clear();
        long start = System.nanoTime();
        assertEquals("ok", call("disconnect", null));
        // 5_000_000_000 ns is 5 seconds, measured with nanoTime so wall-clock changes cannot
        // affect it.
        assertTrue("code 3 ends the wait", System.nanoTime() - start < 5_000_000_000L);
        assertEquals(List.of(DISCONNECTING, IDLE), stages);
        assertNull(service);
        assertFalse(TunnelControl.running);
        // The proxy port now refuses connections, so the socket constructor throws IOException.
        assertThrows(java.io.IOException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    public void connectErrors() throws Exception {
        // Both a blank config and malformed JSON are rejected with bad_config.
        assertTrue(call("connect", request("   ", "perApplication", "com.example.racer")).toString().startsWith("bad_config: "));
        assertTrue(call("connect", request("{not json", "perApplication", "com.example.racer")).toString().startsWith("bad_config: "));
        // Mode "all" sends no package list, and the service refuses that with the start-failure
        // message, as serviceRefusals shows; the snapshot then stays FAILED.
        assertEquals("engine_start_failed: " + FAILED_START, call("connect", request(CONFIG, "all")));
        assertEquals(FAILED, SnapshotBus.snapshot.stage);
    }

    @Test
    public void buildConfigAddsTheInbounds() throws Exception {
        // The socks inbound in the input does not survive: the result holds exactly a tun inbound
        // first and a mixed inbound second, while the route object is kept.
        JSONObject config = new JSONObject(TunnelConfig.buildConfig(2080, "{\"inbounds\":[{\"type\":\"socks\"}],\"route\":{}}", List.of("a.b")));
        assertTrue(config.has("route"));
        assertEquals(2, config.getJSONArray("inbounds").length());
        JSONObject tun = config.getJSONArray("inbounds").getJSONObject(0);
        assertEquals("tun", tun.getString("type"));
        assertTrue(tun.getBoolean("auto_route"));
        assertEquals("a.b", tun.getJSONArray("include_package").getString(0));
        JSONObject mixed = config.getJSONArray("inbounds").getJSONObject(1);
        assertEquals("mixed 127.0.0.1 2080", mixed.getString("type") + " " + mixed.getString("listen") + " " + mixed.getInt("listen_port"));
        // A top-level JSON array is not an object, so buildConfig throws.
        assertThrows(Exception.class, () -> TunnelConfig.buildConfig(2080, "[]", List.of("a.b")));
    }

    @Test
    public void serviceStartsOpensTheTunnelAndStops() throws Exception {
        // Built with port 0 and patched by text replacement, which only matches if the output is
        // written as "listen_port":0 with no spaces.
        String config = TunnelConfig.buildConfig(0, CONFIG, List.of("com.example.racer"));
        SingBoxService started = startService(config.replace("\"listen_port\":0", "\"listen_port\":" + freePort()));
        // "1" is a reply with code 1 and no message bundle.
        assertEquals("1", replies.poll(10, TimeUnit.SECONDS));
        assertEquals(4211, shadowOf(started).getLastForegroundNotificationId());
        Object vpn = ReflectionHelpers.getField(Tun.last, "mConfig");
        assertEquals("[172.19.0.1/30]", ReflectionHelpers.getField(Tun.last, "mAddresses").toString());
        assertTrue(ReflectionHelpers.getField(Tun.last, "mRoutes").toString().contains("0.0.0.0/0"));
        assertEquals("[172.19.0.2]", ReflectionHelpers.getField(vpn, "dnsServers").toString());
        // One network callback is registered while the service runs; after destroy the count must
        // be back to 0.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());

        ParcelFileDescriptor first = Tun.tun;
        // A second start on the same service instance, with a new free port, replaces the tunnel.
        service.withIntent(new Intent(app, SingBoxService.class).putExtra("ir.velmetec.tunnel.CONFIG",
                config.replace("\"listen_port\":0", "\"listen_port\":" + freePort()))).startCommand(0, 2);
        assertEquals("1", replies.poll(10, TimeUnit.SECONDS));
        // An invalid descriptor shows the first tun was closed.
        assertFalse("a second start closes the first tunnel", first.getFileDescriptor().valid());

        // The STOP action makes the service stop itself; destroying it is left to the test, and
        // only then does reply "3" arrive.
        service.withIntent(new Intent(app, SingBoxService.class).setAction("ir.velmetec.tunnel.STOP_SINGBOX")).startCommand(0, 3);
        assertTrue(stopped(started));
        service.destroy();
        service = null;
        assertEquals("3", replies.poll(1, TimeUnit.SECONDS));
        assertEquals(0, shadowOf(cm).getNetworkCallbacks().size());
    }

    @Test
    public void serviceRefusals() throws Exception {
        // Without a config the reply has code 2 plus a message, and the service stops itself.
        SingBoxService noConfig = startService(null);
        assertTrue(replies.poll(1, TimeUnit.SECONDS).startsWith("2 "));
        assertTrue(stopped(noConfig));
        service.destroy();
        replies.clear();

        // An empty package list and a list of only uninstalled packages both fail with the same
        // start message.
        SingBoxService noApps = startService(TunnelConfig.buildConfig(freePort(), CONFIG, List.of()));
        assertEquals("2 " + FAILED_START, replies.poll(10, TimeUnit.SECONDS));
        assertTrue(stopped(noApps));
        service.destroy();
        replies.clear();

        SingBoxService noneInstalled = startService(TunnelConfig.buildConfig(freePort(), CONFIG, List.of("not.installed")));
        assertEquals("2 " + FAILED_START, replies.poll(10, TimeUnit.SECONDS));
        assertTrue(stopped(noneInstalled));
        service.destroy();

        // onRevoke alone is enough to make the service stop itself; tearDown destroys it because
        // service is still set.
        SingBoxService revoked = startService(null);
        revoked.onRevoke();
        assertTrue(stopped(revoked));
    }

    @Test
    public void platformReportsInterfacesAndTheDefaultNetwork() throws Exception {
        // A second network is added with netId 42 and given the real loopback name so the JVM's
        // NetworkInterface can match it.
        Network wifi = ShadowNetwork.newInstance(42);
        shadowOf(cm).addNetwork(wifi, null);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        link.addDnsServer(InetAddress.getByName("10.0.0.53"));
        shadowOf(cm).setLinkProperties(wifi, link);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        // Index of the real JVM loopback, which the platform must report unchanged.
        int index = java.net.NetworkInterface.getByName("lo").getIndex();

        SingBoxService platform = startService(null);
        NetworkInterface lo = null;
        for (NetworkInterfaceIterator it = platform.getInterfaces(); it.hasNext(); ) {
            NetworkInterface next = it.next();
            if (next.name.equals("lo")) lo = next;
        }
        assertEquals(index, lo.index);
        // Only the low seven flag bits are compared, against 73.
        assertEquals(73, lo.flags & 0x7f);
        // The network carries only TRANSPORT_WIFI, and the platform reports type 0 and metered for
        // it.
        assertEquals(0, lo.type);
        assertTrue(lo.metered);
        assertEquals("10.0.0.53", lo.dnsServer.next());
        List<String> addresses = new ArrayList<>();
        while (lo.addresses.hasNext()) addresses.add(lo.addresses.next());
        assertTrue(addresses.contains("127.0.0.1/8"));
        // Robolectric's ConnectivityManager names uid 0 as every connection's owner.
        shadowOf(app.getPackageManager()).setPackagesForUid(0, "com.example.racer");
        // Protocol 6 is TCP; the owner uid resolves to the package set for uid 0 above.
        assertEquals("com.example.racer", platform.findConnectionOwner(6, "127.0.0.1", 40000, "127.0.0.1", 443).androidPackageNames.next());

        List<String> reports = new ArrayList<>();
        // The lambda receives the name, index, expensive and constrained values for each report;
        // only the first three are recorded.
        DefaultNetworkMonitor monitor = new DefaultNetworkMonitor(
                (name, i, expensive, constrained) -> reports.add(name + " " + i + " " + expensive), new platform.EngineHolder(cm));
        // Available reports "lo", its index and true; lost reports an empty name, -1 and false.
        monitor.onAvailable(wifi);
        monitor.onLost(wifi);
        // With the VPN transport added, onAvailable reports nothing, so the list keeps just two
        // entries.
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        monitor.onAvailable(wifi);
        assertEquals(List.of("lo " + index + " true", " -1 false"), reports);
    }

    static boolean stopped(SingBoxService started) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about 5 seconds, because the service may stop itself on
        // another thread.
        for (int i = 0; !shadowOf(started).isStoppedBySelf() && i < 250; i++) Thread.sleep(20);
        return shadowOf(started).isStoppedBySelf();
    }

    static int freePort() throws Exception {
        // Binds port 0, reads the port chosen and closes the socket, so the returned port was free
        // a moment earlier.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
