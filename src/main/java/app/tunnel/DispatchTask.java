/*
 * Holds one of seven jobs in a Runnable, chosen by kind, and casts target and argument to the
 * types that kind expects. Kinds 0, 2 and 5 answer a pending method-channel result, and kind 3
 * hands a tunnel snapshot to each listener in a list. Kind 1 runs the disconnect on the plugin's
 * executor and posts its reply back, and kind 4 starts or reloads the libbox command server for a
 * SingBoxService. The default kind delivers a typeface to a font callback. If target and argument
 * are not of the kind's types, run() throws ClassCastException.
 */
package app.tunnel;

import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import io.flutter.plugin.common.MethodChannel;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import app.secure.storage.TunnelException;

import java.util.List;

import function.Transform;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import securestorage.MainThreadResult;

// Merged main-thread and background runnables, selected by kind.
public final class DispatchTask implements Runnable {
    /**
     * Selects the branch in run(). Any value above 5 goes to the font callback.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object argument = this.argument;
        Object target = this.target;
        switch (kind) {
            case 0: {
                MethodChannel.Result result = (MethodChannel.Result) target;
                // Kind 0 turns the PingResult into a map with the keys host, samples and replies,
                // which is the reply shape for measurePing.
                Pair[] pairs = new Pair[3];
                PingResult pingResult = (PingResult) argument;
                String host = pingResult.host;
                pairs[0] = new Pair("host", host);
                Integer samples = pingResult.samples;
                pairs[1] = new Pair("samples", samples);
                Object replies = pingResult.replies;
                pairs[2] = new Pair("replies", replies);
                result.success(MapsKt.mapOf(pairs));
                return;
            }
            case 1: {
                // Kind 1 runs on the plugin's executor, so both outcomes are posted to the
                // main-thread handler instead of answering the result directly.
                TunnelPlugin plugin = (TunnelPlugin) argument;
                Handler handler = plugin.handler;
                MethodChannel.Result result = (MethodChannel.Result) target;
                try {
                    plugin.service.disconnect();
                    handler.post(new ReplyTask(result, 0));
                } catch (Exception e) {
                    handler.post(new ErrorReplyTask(result, e, 0));
                }
                return;
            }
            case 2: {
                MethodChannel.Result result = (MethodChannel.Result) target;
                TunnelException error = (TunnelException) argument;
                // Sends the exception's own code as the error code, with its message and no
                // details.
                result.error(error.code, error.getMessage(), null);
                return;
            }
            case 3: {
                List<Transform> listeners = (List<Transform>) target;
                TunnelSnapshot snapshot = (TunnelSnapshot) argument;
                // Listeners are called in list order on the current thread. A listener that throws
                // stops the ones after it.
                for (Transform listener : listeners) {
                    listener.apply(snapshot);
                }
                return;
            }
            case 4: {
                SingBoxService service = (SingBoxService) target;
                String config = (String) argument;
                // closeServer runs before a new server is built, so each start replaces whatever
                // server the service held.
                service.closeServer();
                try {
                    CommandServer server = Libbox.newCommandServer(service, service);
                    server.start();
                    server.startOrReloadService(config, new OverrideOptions());
                    // The server is stored only after it has started and loaded the config. On
                    // failure the field is left as closeServer left it.
                    service.commandServer = server;
                } catch (Exception e) {
                    Log.e("VelmetecTunnel", "sing-box did not start: " + e.getMessage(), e);
                    // State 2 with a fixed message reports the failure, and the service then stops
                    // itself.
                    service.updateState(2, "اتصال برقرار نشد.");
                    service.stopSelf();
                    return;
                }
                // A stop that arrived while starting wins over the started state.
                if (service.stopRequested.get()) {
                    // stopRequested is read only after commandServer is assigned, so closeServer
                    // here acts on the server just started.
                    service.closeServer();
                } else {
                    service.updateState(1, null);
                }
                return;
            }
            case 5:
                ((MainThreadResult) target).delegate.success(argument);
                return;
            default:
                ((ResourcesCompat.FontCallback) target).onFontRetrieved((Typeface) argument);
                return;
        }
    }

    /**
     * Shortcut constructor for kind 1. Here the plugin becomes the argument and the result becomes
     * the target, which is the reverse of the parameter order in the three-argument constructor.
     */
    public DispatchTask(TunnelPlugin plugin, MethodChannel.Result result) {
        this.kind = 1;
        this.argument = plugin;
        this.target = result;
    }
}
