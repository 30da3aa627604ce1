// Stand-in for the Flutter loader's initialisation task: `owner` the loader with its FlutterJNI.
package engine;

import io.flutter.embedding.engine.FlutterJNI;

public final class InitTask {
    public final Loader owner;

    public InitTask(Loader owner) {
        this.owner = owner;
    }

    /** Stand-in for Flutter's FlutterLoader. */
    public static final class Loader {
        public final FlutterJNI flutterJNI = new FlutterJNI();
    }
}
