/*
 * Routes Flutter method calls for the tunnel to the shared TunnelManager, the app-info loaders,
 * the VPN permission handler and a ping thread. Connect and disconnect jobs queue on the
 * single-thread executor, so they run in arrival order. Ping starts a new thread for each call.
 * Status, supportsPerApplicationSplit, installedApps and appIcons answer on the calling thread.
 * register() stores the event sink and adds the plugin's listener to SnapshotBus.
 */
package app.tunnel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

// Flutter <-> native tunnel bridge. Connect and disconnect run on a single background thread and
// post their replies back to the main thread.
public final class TunnelPlugin implements MethodChannel.MethodCallHandler {
    public final TunnelManager service;
    public final MethodChannel methodChannel;
    public final EventChannel eventChannel;
    public final VpnPermissionResultHandler permission;
    /**
     * Because there is one thread, a disconnect queued after a connect waits until that connect
     * has finished.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Background jobs post their MethodChannel replies here so the replies are sent on the main
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * There is one instance, so each call to register() adds the same object to the SnapshotBus
     * listener set.
     */
    public final AppFilterMapper listener = new AppFilterMapper(2, this);
    public final AppInfoLoader appInfo;
    public final AppInfoLoader iconLoader;
    public final LatencyParser pinger;
    /**
     * Set by register() and null until then.
     */
    public EventChannel.EventSink session;

    public TunnelPlugin(Context ctx, BinaryMessenger messenger, VpnPermissionResultHandler permission) {
        this.permission = permission;
        // One TunnelManager per process, created lazily on the application context.
        TunnelManagerHolder provider = TunnelManagerHolder.INSTANCE;
        TunnelManager manager = TunnelManagerHolder.manager;
        if (manager == null) {
            synchronized (provider) {
                // Read again under the lock, because another thread may have created the manager
                // between the first check and entering synchronized.
                manager = TunnelManagerHolder.manager;
                if (manager == null) {
                    // The application context is used because it outlives any single activity,
                    // which suits a manager shared by the whole process.
                    Context applicationContext = ctx.getApplicationContext();
                    manager = new TunnelManager(applicationContext);
                    TunnelManagerHolder.manager = manager;
                }
            }
        }
        this.service = manager;
        this.appInfo = new AppInfoLoader(ctx);
        // Icons use their own loader.
        this.iconLoader = new AppInfoLoader(ctx);
        this.pinger = new LatencyParser();
        // Method calls use this channel; events use the separate events channel below.
        this.methodChannel = new MethodChannel(messenger, "ir.velmetec/tunnel");
        this.eventChannel = new EventChannel(messenger, "ir.velmetec/tunnel/events");
    }

    // Unknown method names answer notImplemented().
    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // A null method name skips the switch and also gets notImplemented().
        String invoker = call.method;
        if (invoker != null) {
            switch (invoker) {
                case "status":
                    // reconcileState runs before the snapshot is read from SnapshotBus.
                    this.service.reconcileState();
                    result.success(SnapshotBus.snapshot.toMap());
                    return;
                case "supportsPerApplicationSplit":
                    result.success(Boolean.TRUE);
                    return;
                case "connect":
                    Object args = call.arguments;
                    // Any non-map argument, including null, is rejected at once with bad_request
                    // on the calling thread, and nothing is queued.
                    Map request = args instanceof Map ? (Map) args : null;
                    if (request == null) {
                        result.error("bad_request", "درخواست اتصال ناقص بود.", null);
                        return;
                    }
                    this.executor.execute(new ConnectTask(this, request, result));
                    return;
                case "disconnect":
                    // The generation is bumped on the calling thread before the disconnect is
                    // queued. Anything that captured the old generation, such as
                    // GenerationCondition, therefore sees the change even while the executor is
                    // still busy with an earlier connect.
                    this.service.generation.incrementAndGet();
                    this.executor.execute(new DispatchTask(this, result));
                    return;
                case "prepare": {
                    // May launch the VpnService.prepare Intent; the callback is kept until the activity result.
                    VpnPermissionResultHandler handler = this.permission;
                    InternetPermissionCheck callback = new InternetPermissionCheck(1, this, result);
                    Activity activity = handler.activity;
                    // Without an attached activity the permission cannot be requested, so the
                    // callback gets false at once.
                    if (activity == null) {
                        callback.apply(Boolean.FALSE);
                        return;
                    }
                    Intent intent = VpnService.prepare(activity);
                    // A null intent from VpnService.prepare means the permission is already
                    // granted.
                    if (intent == null) {
                        callback.apply(Boolean.TRUE);
                        return;
                    }
                    // Only one pending callback is held, so a later prepare replaces it before the
                    // earlier activity result arrives.
                    handler.pending = callback;
                    activity.startActivityForResult(intent, 31802);
                    return;
                }
                case "installedApps": {
                    Boolean flag = call.argument("includeSystem");
                    // A missing includeSystem argument counts as false.
                    boolean withSystem = flag != null ? flag.booleanValue() : false;
                    try {
                        // Runs on the calling thread. Any exception becomes scan_failed, carrying
                        // its message or a fixed fallback text.
                        result.success(this.appInfo.loadInstalledApps(withSystem));
                    } catch (Exception e) {
                        String message = e.getMessage();
                        result.error("scan_failed", message != null ? message : "فهرست اپ\u200cها خوانده نشد.", null);
                    }
                    return;
                }
                case "appIcons": {
                    List raw = call.argument("packages");
                    if (raw == null) {
                        raw = CollectionsKt.emptyList();
                    }
                    ArrayList filtered = new ArrayList();
                    // Non-string entries are dropped. The LinkedHashSet below then removes
                    // duplicates and keeps first-seen order, so ["a", 3, "b", "a"] becomes [a, b].
                    for (Object obj : raw) {
                        if (obj instanceof String) {
                            filtered.add(obj);
                        }
                    }
                    AppInfoLoader loader = this.iconLoader;
                    PackageManager pm = loader.context.getPackageManager();
                    Map<String, byte[]> encoded = new LinkedHashMap<>();
                    List packageList = CollectionsKt.toList(new LinkedHashSet<>(filtered));
                    List candidatesList = CollectionsKt.emptyList();
                    // At most 120 icons per request.
                    if (120 < packageList.size()) {
                        ArrayList taken = new ArrayList(120);
                        Iterator iterator = packageList.iterator();
                        int n = 0;
                        while (iterator.hasNext()) {
                            taken.add(iterator.next());
                            if (++n == 120) break;
                        }
                        int size = taken.size();
                        if (size != 0) {
                            if (size != 1) {
                                candidatesList = taken;
                            } else {
                                candidatesList = CollectionsKt.listOf(taken.get(0));
                            }
                        }
                    } else {
                        candidatesList = CollectionsKt.toList(packageList);
                    }
                    // Each package is handled on its own. A missing app or a failed PNG encoding
                    // skips only that package instead of failing the call, so the map holds only
                    // names with an encoded icon.
                    for (String pkg : (List<String>) candidatesList) {
                        Object iconOrFailure;
                        try {
                            iconOrFailure = pm.getApplicationIcon(pkg);
                        } catch (Throwable e) {
                            iconOrFailure = ResultKt.createFailure(e);
                        }
                        if (iconOrFailure instanceof Result.Failure) {
                            iconOrFailure = null;
                        }
                        Drawable icon = (Drawable) iconOrFailure;
                        if (icon == null) {
                            continue;
                        }
                        Object pngOrFailure;
                        try {
                            pngOrFailure = AppInfoLoader.encodePng(icon);
                        } catch (Throwable e) {
                            pngOrFailure = ResultKt.createFailure(e);
                        }
                        if (pngOrFailure instanceof Result.Failure) {
                            pngOrFailure = null;
                        }
                        byte[] png = (byte[]) pngOrFailure;
                        if (png == null) {
                            continue;
                        }
                        // Keys keep request order because the map is a LinkedHashMap.
                        encoded.put(pkg, png);
                    }
                    result.success(encoded);
                    return;
                }
                case "measurePing": {
                    String targetHost = call.argument("host");
                    // A missing host becomes empty, which PingTask treats as blank and answers
                    // without running ping. Missing samples default to 10.
                    if (targetHost == null) targetHost = "";
                    Integer requestedSamples = call.argument("samples");
                    int sampleCount = requestedSamples != null ? requestedSamples.intValue() : 10;
                    // Starts a new thread for each call. The reply comes later from PingTask
                    // through the main looper, so this method returns before the result is
                    // answered.
                    new Thread(new PingTask(this, targetHost, sampleCount, result)).start();
                    return;
                }
            }
        }
        result.notImplemented();
    }

    // Stores the event sink, subscribes to snapshot changes and refreshes the tunnel state.
    public final void register(EventChannel.EventSink sink) {
        // The sink is assigned before the listener is added and before the snapshot post.
        this.session = sink;
        AppFilterMapper listener = this.listener;
        Set listeners = SnapshotBus.listeners;
        // Additions lock on the shared set itself.
        synchronized (listeners) {
            listeners.add(listener);
        }
        // The post runs TaskRunnable kind 0 for the listener on the main thread, after register
        // has returned.
        SnapshotBus.mainHandler.post(new TaskRunnable(0, listener));
        // Called last, once the listener is already in the set.
        this.service.reconcileState();
    }
}
