// The host runner (not app code): starts MainActivity under Robolectric with the stand-in Flutter
// engine and plays the Dart side and Android's part. It reads lines from the file named by its
// first argument, or from standard input, and prints every reply and event as one JSON line.
// Lines: call <method> [json] | listen | sleep <seconds> | install-app <json> |
// vpn-consent ask|granted | activity-result ok|cancel | network offline|online | probe ok|fail
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import ir.velmetec.velmetec.MainActivity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMethodCodec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowTunBuilder.class)
public class HostRunner {
    static final String METHODS = "ir.velmetec/tunnel";
    static final String EVENTS = "ir.velmetec/tunnel/events";
    static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("host.script", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(HostRunner.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private volatile boolean probeOk = true;
    private long clock = System.nanoTime();
    private MainActivity activity;

    @Test
    public void run() throws Exception {
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        probe.createContext("/", exchange -> {
            exchange.sendResponseHeaders(probeOk ? 204 : 503, -1);
            exchange.close();
        });
        probe.start();
        System.setProperty("velmetec.probe.url", "http://127.0.0.1:" + probe.getAddress().getPort() + "/generate_204");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        network(true);
        // The user gave VPN consent earlier; `vpn-consent ask` takes it back.
        ShadowVpnService.setPrepareResult(null);
        BinaryMessenger messenger = activity.engine.messenger;
        messenger.dartHandlers.put(EVENTS, (message, reply) -> {
            List<?> envelope = (List<?>) CODEC.messageCodec.decodeMessage(message);
            print(envelope == null ? "{\"eventEnd\":true}" : envelope.size() == 1 ? "{\"event\":" + json(envelope.get(0)) + "}"
                    : "{\"eventError\":" + error(envelope) + "}");
        });
        String script = System.getProperty("host.script");
        BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.strip().startsWith("#")) continue;
            String[] words = line.strip().split("\\s+", 3);
            String arg = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "call" -> call(messenger, METHODS, arg, words.length > 2 ? parse(words[2]) : null);
                case "listen" -> call(messenger, EVENTS, "listen", null);
                case "sleep" -> waitFor(() -> false, (long) (Double.parseDouble(arg) * 1000));
                case "install-app" -> install((Map<?, ?>) parse(line.strip().substring(11)));
                case "vpn-consent" -> ShadowVpnService.setPrepareResult("ask".equals(arg)
                        ? new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog") : null);
                case "activity-result" -> {
                    ShadowActivity shadow = shadowOf((Activity) activity);
                    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
                    if (started == null) print("{\"warning\":\"no activity waits for a result\"}");
                    else {
                        // Allowing the consent screen is what grants the consent.
                        if ("ok".equals(arg)) ShadowVpnService.setPrepareResult(null);
                        shadow.receiveResult(started.intent, "ok".equals(arg) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    }
                }
                case "network" -> network(!"offline".equals(arg));
                case "probe" -> probeOk = "ok".equals(arg);
                default -> print("{\"warning\":" + JSONObject.quote("unknown line: " + line) + "}");
            }
            step();
        }
        waitFor(() -> false, 300);
        probe.stop(0);
    }

    /** Sends a method call and idles until its reply, or until the app waits on the user. */
    private void call(BinaryMessenger messenger, String channel, String method, Object args) throws InterruptedException {
        boolean[] done = {false};
        messenger.dartSend(channel, CODEC.encodeMethodCall(method, args), reply -> {
            List<?> envelope = (List<?>) CODEC.messageCodec.decodeMessage(reply);
            String head = "{\"reply\":" + JSONObject.quote(method) + ",";
            print(head + (envelope == null ? "\"notImplemented\":true}" : envelope.size() == 1 ? "\"ok\":" + json(envelope.get(0)) + "}"
                    : "\"error\":" + error(envelope) + "}"));
            done[0] = true;
        });
        // A Dart caller's future just waits for the reply. Here the wait ends after 60 seconds, or
        // once an activity has been started for a result, and the call is then printed as pending.
        waitFor(() -> done[0] || shadowOf((Activity) activity).peekNextStartedActivityForResult() != null, 60_000);
        if (!done[0]) print("{\"pending\":" + JSONObject.quote(method) + "}");
    }

    private void waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        do {
            step();
            Thread.sleep(5);
        } while (!condition.getAsBoolean() && System.nanoTime() < end);
        step();
    }

    /** Runs what is due on the main looper, its clock kept in step with real time, and the services. */
    private void step() {
        long ms = (System.nanoTime() - clock) / 1_000_000;
        clock += ms * 1_000_000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(cls);
                if (service == null) services.put(cls, service = Robolectric.buildService(cls, intent).create());
                // Every start passes flags 0 and start id 1, where Android gives each start a new,
                // increasing id. So here a stopSelf(int) with any id the service received always
                // matches the latest start.
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                print("{\"warning\":" + JSONObject.quote("no service " + e.getMessage()) + "}");
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(classOf(intent));
            if (service != null) service.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Online: the active network has internet (over Wi-Fi); offline: there is no active network. */
    private void network(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setDefaultNetworkActive(online);
        if (online) {
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), new NetworkCapabilities.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build());
        }
    }

    private void install(Map<?, ?> app) {
        PackageInfo info = new PackageInfo();
        info.packageName = (String) app.get("packageName");
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = (String) app.get("label");
        info.applicationInfo.category = Boolean.TRUE.equals(app.get("game")) ? ApplicationInfo.CATEGORY_GAME : ApplicationInfo.CATEGORY_UNDEFINED;
        if (Boolean.TRUE.equals(app.get("system"))) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        if (Boolean.TRUE.equals(app.get("internet"))) {
            info.requestedPermissions = new String[]{"android.permission.INTERNET"};
            info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};
        }
        shadowOf(activity.getPackageManager()).installPackage(info);
        // The icon is a plain placeholder: one solid colour per package.
        shadowOf(activity.getPackageManager()).setApplicationIcon(info.packageName, new ColorDrawable(0xFF000000 | info.packageName.hashCode()));
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    private static String error(List<?> envelope) {
        return "{\"code\":" + json(envelope.get(0)) + ",\"message\":" + json(envelope.get(1)) + ",\"details\":" + json(envelope.get(2)) + "}";
    }

    /** JSON text of a channel value; byte[] prints as {"png":length} (PNG data) or {"bytes":base64}. */
    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String s) return JSONObject.quote(s);
        if (value instanceof byte[] b) {
            return b.length > 3 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G' ? "{\"png\":" + b.length + "}"
                    : "{\"bytes\":\"" + Base64.getEncoder().encodeToString(b) + "\"}";
        }
        StringBuilder out = new StringBuilder();
        if (value instanceof Map<?, ?> m) {
            m.forEach((k, v) -> out.append(out.length() == 0 ? "{" : ",").append(JSONObject.quote(String.valueOf(k))).append(':').append(json(v)));
            return out.length() == 0 ? "{}" : out.append('}').toString();
        }
        if (value instanceof List<?> l) {
            l.forEach(v -> out.append(out.length() == 0 ? "[" : ",").append(json(v)));
            return out.length() == 0 ? "[]" : out.append(']').toString();
        }
        return String.valueOf(value);
    }

    /** A JSON text as channel values: objects as maps, arrays as lists. */
    static Object parse(String text) throws Exception {
        return plain(new JSONTokener(text).nextValue());
    }

    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject o) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(o.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray a) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) list.add(plain(a.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
