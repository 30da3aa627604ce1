// Stand-in for Flutter's FlutterActivity (the Flutter embedding is not served by any registry):
// an Activity with an engine that holds the binary messenger, a configure hook run on create, and
// activity results handed to the registered listeners.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity {
    /** The engine, here only its messenger. */
    public static final class Engine {
        public final BinaryMessenger messenger = new BinaryMessenger();
    }

    public Engine engine;
    private final List<PluginRegistry.ActivityResultListener> resultListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new Engine();
        configureFlutterEngine(engine);
    }

    public void configureFlutterEngine(Engine engine) {
    }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
        resultListeners.add(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener listener : new ArrayList<>(resultListeners)) {
            // The first listener returning true ends the loop, so later ones never see that
            // result; Flutter's registry offers each result to every listener.
            if (listener.onActivityResult(requestCode, resultCode, data)) return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
