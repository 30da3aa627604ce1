/*
 * Connects the Flutter engine to the tunnel plugin. A single permission handler, bound to this
 * activity and registered for activity results, is shared with the plugin. The plugin's method
 * channel and event stream are hooked up after the superclass has configured the engine.
 */
package ir.velmetec.velmetec;

import app.tunnel.TunnelPlugin;
import app.tunnel.VpnPermissionResultHandler;

import io.flutter.embedding.android.FlutterActivity;

/** The start: registers the tunnel channels and the VPN permission result handler. */
public final class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(Engine engine) {
        super.configureFlutterEngine(engine);
        VpnPermissionResultHandler permission = new VpnPermissionResultHandler();
        permission.activity = this;
        addActivityResultListener(permission);
        TunnelPlugin plugin = new TunnelPlugin(this, engine.messenger, permission);
        plugin.methodChannel.setMethodCallHandler(plugin);
        // The arguments are ignored; each listen hands the new sink to the plugin.
        plugin.eventChannel.setStreamHandler((arguments, sink) -> plugin.register(sink));
    }
}
