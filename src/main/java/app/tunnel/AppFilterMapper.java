/*
 * A single Transform whose behaviour is picked by kind, with arg holding the input for that kind.
 * Kind 0 tests that an ApplicationInfo is not the package named by arg. Kind 1 turns an
 * ApplicationInfo into the map sent for each app. Kind 2 pushes a TunnelSnapshot to the plugin's
 * event sink. Any other kind renders an element as text.
 */
package app.tunnel;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import function.Transform;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.IncomingStreamRequestHandler;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppFilterMapper implements Transform {
    public final int kind;
    public final Object arg;
    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0 -> {
                // True for every app except the one whose package name equals arg, which lets
                // AppInfoLoader leave its own package out.
                return !Intrinsics.areEqual(((ApplicationInfo) obj).packageName, (String) arg);
            }
            case 1 -> {
                ApplicationInfo app = (ApplicationInfo) obj;
                // category exists only from API 26, so older devices always report isGame false.
                // isSystem is true only for a system app that has not been updated, so an app
                // carrying both system flags reports false.
                return MapsKt.mapOf(new Pair[]{new Pair("packageName", app.packageName), new Pair("label", ((PackageManager) arg).getApplicationLabel(app).toString()), new Pair("isGame", Build.VERSION.SDK_INT >= 26 && app.category == ApplicationInfo.CATEGORY_GAME), new Pair("isSystem", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)});
            }
            case 2 -> {
                TunnelSnapshot snapshot = (TunnelSnapshot) obj;
                EventChannel.EventSink s = ((TunnelPlugin) arg).session;
                // With no session open, the snapshot is simply dropped.
                if (s != null) {
                    Map map = snapshot.toMap();
                    IncomingStreamRequestHandler state = s.handler;
                    // Only the sink that is still active and not ended may send.
                    if (!s.ended.get() && ((AtomicReference) state.activeSink).get() == s) {
                        EventChannel stream = (EventChannel) state.channel;
                        stream.messenger.send(stream.name, stream.codec.encodeSuccessEnvelope(map));
                    }
                }
                return Unit.INSTANCE;
            }
            default -> {
                // A reference to the collection itself prints as a placeholder instead of calling
                // its toString, which would otherwise recurse.
                return obj == (AbstractCollection) arg ? "(this Collection)" : String.valueOf(obj);
            }
        }
    }
    public AppFilterMapper(int index, Object target) {
        this.kind = index;
        this.arg = target;
    }

    /**
     * Shorthand for the kind 1 mapper, which reads app labels from pm.
     */
    public AppFilterMapper(PackageManager pm, AppInfoLoader loader) {
        this(1, pm);
    }

}
