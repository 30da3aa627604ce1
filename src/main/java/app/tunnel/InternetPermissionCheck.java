/*
 * Transform with two uses chosen by kind. Kind 0 tells whether an app holds the INTERNET
 * permission. Any other kind handles the boolean result that VpnPermissionResultHandler passes in,
 * using owner as the plugin and arg as the Flutter result.
 */
package app.tunnel;

import io.flutter.plugin.common.MethodChannel;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import function.Transform;
import kotlin.Unit;

public final class InternetPermissionCheck implements Transform {
    public final int kind;
    public final Object owner;
    public final Object arg;
    @Override
    public final Object apply(Object obj) {
        switch (kind) {
            case 0 -> {
                PackageManager pm = (PackageManager) arg;
                String pkg = ((ApplicationInfo) obj).packageName;
                return pm.checkPermission(Manifest.permission.INTERNET, pkg) == PackageManager.PERMISSION_GRANTED;
            }
            default -> {
                TunnelPlugin plugin = (TunnelPlugin) owner;
                Boolean granted = (Boolean) obj;
                MethodChannel.Result callback = (MethodChannel.Result) arg;
                // The service is pre-started before the result is reported, so the Flutter side
                // hears back only after that call returns.
                if (granted) plugin.service.serviceBinder.preStartTunnelService();
                callback.success(granted);
                return Unit.INSTANCE;
            }
        }
    }
    public InternetPermissionCheck(int index, Object owner, Object arg) {
        this.kind = index;
        this.owner = owner;
        this.arg = arg;
    }

}
