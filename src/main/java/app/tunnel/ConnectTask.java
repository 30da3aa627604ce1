/*
 * Runs on the plugin's executor. It builds a TunnelRequest from the Flutter argument map, asks the
 * TunnelManager to connect, and posts its reply to the plugin's main-thread handler rather than
 * answering from the background thread.
 */
package app.tunnel;

import io.flutter.plugin.common.MethodChannel;

import android.os.Handler;

import app.secure.storage.TunnelException;

import java.util.Map;

// Runs a connect request off the main thread and posts the reply back.
public final class ConnectTask implements Runnable {
    public final TunnelPlugin plugin;
    public final Map request;
    public final MethodChannel.Result result;

    public ConnectTask(TunnelPlugin tunnelPlugin, Map map, MethodChannel.Result result) {
        this.plugin = tunnelPlugin;
        this.request = map;
        this.result = result;
    }

    @Override
    public final void run() {
        TunnelPlugin tunnelPlugin = this.plugin;
        Handler handler = tunnelPlugin.handler;
        Map request = this.request;
        // A TunnelException keeps its own error code through DispatchTask kind 2. Any other
        // exception becomes connect_failed through ErrorReplyTask kind 1. Success answers null
        // through ReplyTask. The TunnelException clause must come before the broader Exception
        // clause.
        try {
            tunnelPlugin.service.connect(TunnelRequest.fromMap(request));
            handler.post(new ReplyTask(result, 1));
            return;
        } catch (TunnelException e) {
            handler.post(new DispatchTask(2, result, e));
        } catch (Exception e2) {
            handler.post(new ErrorReplyTask(result, e2, 1));
        }
    }
}
