/*
 * End-to-end Robolectric tests of the tunnel plugin through the Flutter channels that MainActivity
 * registers, with calls encoded by StandardMethodCodec as the Dart side would send them. Before
 * each test the static manager holder, snapshot listeners and current snapshot are reset, because
 * those statics outlive a single test. call sends a method call and pumps the main looper until a
 * reply appears, and ok unwraps a one-element success envelope. install fakes packages and icons
 * in the shadow package manager.
 */
package app.tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import ir.velmetec.velmetec.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMethodCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

/** Jobs 1-7 through MainActivity and the channels it registers, as the Dart side sees them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPluginTest {
    static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;
    MainActivity activity;
    BinaryMessenger messenger;
    /**
     * The handler decodes each event message as a list and keeps element 0, the event value.
     */
    final List<Object> events = new ArrayList<>();

    @Before
    public void start() {
        TunnelManagerHolder.manager = null;
        SnapshotBus.listeners.clear();
        // These statics survive between tests in the same process, so they are cleared before the
        // activity is built.
        SnapshotBus.snapshot = TunnelSnapshot.IDLE;
        // setup() runs the activity lifecycle, so the channels are registered before messenger is
        // read.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.engine.messenger;
        messenger.dartHandlers.put("ir.velmetec/tunnel/events", (m, r) -> events.add(((List<?>) CODEC.messageCodec.decodeMessage(m)).get(0)));
    }

    /** The reply envelope of a call: [result], [code, message, details], or "notImplemented". */
    Object call(String channel, String method, Object args) throws InterruptedException {
        AtomicReference<Object> reply = new AtomicReference<>();
        // A null reply means no handler answered the method. It is recorded as notImplemented so
        // that it differs from the null of a reply that has not arrived yet.
        messenger.dartSend(channel, CODEC.encodeMethodCall(method, args), r -> reply.set(r == null ? "notImplemented" : CODEC.messageCodec.decodeMessage(r)));
        // Polls up to 2000 times with 10 ms sleeps, about 20 s, because a reply may reach the main
        // looper from another thread. If no reply arrives, the result is null.
        for (int i = 0; i < 2000 && reply.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply.get() == null) Thread.sleep(10);
        }
        return reply.get();
    }

    Object ok(String method, Object args) throws InterruptedException {
        List<?> envelope = (List<?>) call("ir.velmetec/tunnel", method, args);
        // A success envelope has one element and an error has three. The failure message shows the
        // whole envelope.
        assertEquals(envelope.toString(), 1, envelope.size());
        return envelope.get(0);
    }

    void install(String pkg, boolean game, int flags, boolean internet) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = pkg;
        // game sets CATEGORY_GAME. flags carries FLAG_SYSTEM and FLAG_UPDATED_SYSTEM_APP where
        // given.
        info.applicationInfo.category = game ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        info.applicationInfo.flags = flags;
        // Only these packages request the INTERNET permission and have it granted.
        if (internet) {
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
        // Every package gets a solid-color icon, so appIcons has something to encode.
        shadowOf(activity.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(0xFF3366CC));
    }

    @Test
    public void statusAnswersTheSnapshotAndListenStreamsToTheActiveSinkOnly() throws Exception {
        Map<?, ?> status = (Map<?, ?>) ok("status", null);
        // The assert fixes both the key set and its order.
        assertEquals(Arrays.asList("stage", "serverId", "protocol", "since", "rxBytes", "txBytes", "lastHandshake", "errorMessage", "errorCode"),
                new ArrayList<>(status.keySet()));
        assertEquals("idle", status.get("stage"));
        // listen sends the current snapshot at once, and it equals the status answer.
        call("ir.velmetec/tunnel/events", "listen", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals(status, events.get(0));
        // The second listen replaces the first sink. Both sinks feed the same handler, so the
        // single event after publish shows the old sink no longer receives.
        call("ir.velmetec/tunnel/events", "listen", null);
        shadowOf(Looper.getMainLooper()).idle();
        events.clear();
        // A FAILED snapshot carries its error code through to the event map.
        SnapshotBus.publish(new TunnelSnapshot(TunnelStage.FAILED, null, null, null, null, null, null, "x", "route_died", 0x7e));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals("route_died", ((Map<?, ?>) events.get(0)).get("errorCode"));
        call("ir.velmetec/tunnel/events", "cancel", null);
        SnapshotBus.publish(TunnelSnapshot.IDLE);
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel, publishing IDLE sends nothing, and the count stays at 1.
        assertEquals(1, events.size());
    }

    @Test
    public void perAppSplitIsSupportedAndUnknownMethodsAreNotImplemented() throws Exception {
        assertEquals(Boolean.TRUE, ok("supportsPerApplicationSplit", null));
        // An unknown method gets the null reply that call records as notImplemented.
        assertEquals("notImplemented", call("ir.velmetec/tunnel", "noSuchMethod", null));
    }

    @Test
    public void prepareAsksConsentOnceAndAnswersFromTheActivityResult() throws Exception {
        // A null prepare result means consent was already given. prepare then answers true at once
        // and starts the GoBackend VPN service.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(Boolean.TRUE, ok("prepare", null));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName().endsWith("GoBackend$VpnService"));
        // With an intent to show, prepare starts it for a result and holds its reply until the
        // result comes back.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        ShadowActivity shadow = shadowOf((Activity) activity);
        for (int code : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            List<Object> replies = new ArrayList<>();
            messenger.dartSend("ir.velmetec/tunnel", CODEC.encodeMethodCall("prepare", null), r -> replies.add(CODEC.messageCodec.decodeMessage(r)));
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(31802, started.requestCode);
            assertTrue(replies.isEmpty());
            shadow.receiveResult(started.intent, code, null);
            // A second result for the same request is ignored, so there is exactly one reply.
            shadow.receiveResult(started.intent, code, null);
            // The reply is true for RESULT_OK and false for RESULT_CANCELED, inside a one-element
            // envelope.
            assertEquals(Arrays.asList(Arrays.asList(code == Activity.RESULT_OK)), replies);
        }
        // On a fresh messenger, a handler with no activity set makes prepare answer false. ok now
        // uses this new messenger.
        TunnelPlugin bare = new TunnelPlugin(activity, messenger = new BinaryMessenger(), new VpnPermissionResultHandler());
        bare.methodChannel.setMethodCallHandler(bare);
        assertEquals(Boolean.FALSE, ok("prepare", null));
    }

    @Test
    public void installedAppsKeepInternetAppsGamesFirstAndSystemAppsOnRequest() throws Exception {
        install("com.example.notes", false, 0, true);
        install("com.example.racer", true, 0, true);
        install("com.example.offline", false, 0, false);
        install("com.example.sys", false, ApplicationInfo.FLAG_SYSTEM, true);
        install("com.example.updated", false, ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP, true);
        install(activity.getPackageName(), false, 0, true);
        // Without system apps, the result is notes, racer and updated. offline lacks INTERNET, sys
        // is a plain system app, and the app's own package is left out.
        List<Map<?, ?>> apps = (List<Map<?, ?>>) ok("installedApps", Map.of("includeSystem", false));
        // Games come first, and the label is the nonLocalizedLabel, which is the package name
        // here.
        assertEquals(Map.of("packageName", "com.example.racer", "label", "com.example.racer", "isGame", true, "isSystem", false), apps.get(0));
        List<Object> names = new ArrayList<>();
        apps.forEach(a -> names.add(a.get("packageName")));
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList("com.example.notes", "com.example.updated")));
        apps = (List<Map<?, ?>>) ok("installedApps", Map.of("includeSystem", true));
        // With includeSystem true, sys joins the list for 4 apps; offline and the app's own
        // package are still left out.
        assertEquals(4, apps.size());
        assertTrue(apps.toString().contains("com.example.sys"));
    }

    @Test
    public void appIconsAnswerPngsOnceEachForKnownPackagesAtMost120() throws Exception {
        // The request asks for p125 twice, then a missing package and the non-String 7, then p125
        // down to p0, so duplicates and entries without an icon come first.
        List<Object> asked = new ArrayList<>(Arrays.asList("p125", "p125", "no.such.app", 7));
        for (int i = 0; i < 126; i++) {
            install("p" + i, false, 0, true);
            asked.add("p" + (125 - i));
        }
        Map<?, ?> icons = (Map<?, ?>) ok("appIcons", Map.of("packages", asked));
        // 119 matches this trace: skipping the duplicate and the 7, the first 120 distinct names
        // are p125, no.such.app and p124 down to p7, and no.such.app gives no icon.
        assertEquals(119, icons.size());
        List<Object> keys = new ArrayList<>(icons.keySet());
        // Keys follow the order in which the packages were asked.
        assertEquals(Arrays.asList("p125", "p124"), keys.subList(0, 2));
        assertEquals("p7", keys.get(118));
        byte[] png = (byte[]) icons.get("p125");
        // Each icon is a PNG 96 pixels wide.
        assertEquals(96, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void measurePingAnswersReplyTimesAndNoProcessForABlankHost() throws Exception {
        Map<?, ?> ping = (Map<?, ?>) ok("measurePing", Map.of("host", "127.0.0.1", "samples", 3));
        // Three samples to loopback give three reply times.
        assertEquals(3, ((List<?>) ping.get("replies")).size());
        // A blank host returns at once with the host as given, the default of 10 samples and an
        // empty replies list.
        assertEquals(Map.of("host", " ", "samples", 10, "replies", List.of()), ok("measurePing", Map.of("host", " ")));
    }

    @Test
    public void latencyParserKeepsTimesInRangeAndDropsDuplicates() {
        assertEquals(12.5, LatencyParser.parseLatency("64 bytes from 1.1.1.1: icmp_seq=1 ttl=57 time=12.5 ms"), 0);
        // 10000 ms is the highest time kept.
        assertEquals(10000.0, LatencyParser.parseLatency("time=10000 ms"), 0);
        // Zero, negative times, anything above 10000, duplicate replies and lines without a time
        // all give null.
        for (String line : new String[]{"time=0 ms", "time=-3 ms", "time=10000.1 ms", "time=5 ms (DUP!)", "Request timeout"}) {
            assertNull(line, LatencyParser.parseLatency(line));
        }
    }
}
