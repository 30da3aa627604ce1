/*
 * Static wrappers for single platform calls used by the UI, the VPN builder, image capture and the
 * engine service, each forwarding its arguments with some fixed extra values.
 */
package compat;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.media.ImageReader;
import android.net.VpnService;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.PopupWindow;

import androidx.appcompat.widget.ButtonBarLayout;

import ir.velmetec.velmetec.tunnel.engine.singbox.SingBoxService;

import widget.AppPopupWindow;

public abstract class SystemCompat {
    public static void setConfirmationRequiredFlag(BiometricPrompt.Builder builder,
                                                   boolean value) {
        builder.setConfirmationRequired(value);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }

    public static Insets insetsBottom(int amount) {
        // Only the bottom edge is set; for example, insetsBottom(24) gives insets of 0, 0, 0 and
        // 24.
        return Insets.of(0, 0, 0, amount);
    }

    public static ImageReader createImageReader(int width, int height) {
        // Allows at most 3 images at once. createPrivateImageReader uses another format, up to 7
        // images and other usage flags.
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static void saveStyleableAttributes(ButtonBarLayout layoutButtons,
                                               Context context,
                                               int[] attrs,
                                               AttributeSet attrSet,
                                               TypedArray typedArray) {
        // Both default style arguments are passed as 0, so only the given attribute set and typed
        // array are recorded.
        layoutButtons.saveAttributeDataForStyleable(context, attrs, attrSet, typedArray, 0, 0);
    }

    public static void disableMetered(VpnService.Builder builder) {
        // Marks the VPN network as not metered.
        builder.setMetered(false);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, 34, 7, 256L);
    }

    public static void setClippedToScreen(AppPopupWindow v) {
        v.setIsClippedToScreen(true);
    }

    public static void disableTouchModal(PopupWindow popupWindow) {
        popupWindow.setTouchModal(false);
    }

    public static void startForegroundService(SingBoxService service, Notification notification) {
        // Starts the engine service in the foreground under notification id 4211 with the
        // special-use type, which the service's manifest entry must also declare.
        service.startForeground(4211, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
