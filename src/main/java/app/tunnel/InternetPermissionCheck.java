package app.tunnel;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import callback.ResultCallback2;
import core.VoidResult;
import function.Transform;

/**
 * Kind 0 checks an app for the INTERNET permission. Any other kind delivers a VPN permission
 * answer.
 */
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
                // Only a check result of 0 counts as granted; any other result drops the app.
                return Boolean.valueOf(pm.checkPermission("android.permission.INTERNET", pkg) == 0);
            }
            default -> {
                TunnelPlugin plugin = (TunnelPlugin) owner;
                Boolean granted = (Boolean) obj;
                ResultCallback2 callback = (ResultCallback2) arg;
                // The grant hook runs before the callback receives the answer.
                if (granted) plugin.service.context.onVpnPermissionGranted();
                callback.deliver(granted);
                return VoidResult.INSTANCE;
            }
        }
    }
    public InternetPermissionCheck(int index, Object owner, Object arg) {
        this.kind = index;
        this.owner = owner;
        this.arg = arg;
    }

}
