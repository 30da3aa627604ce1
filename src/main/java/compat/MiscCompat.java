/*
 * Static wrappers for single platform calls on views, text views, notification channels, color
 * spaces and foreground services.
 */
package compat;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorSpace;
import android.view.View;
import android.widget.TextView;

import ui.InputView;

public abstract class MiscCompat {
    /**
     * The text comes before the view, the reverse of the receiver-first order used by the other
     * helpers here.
     */
    public static void setTooltip(CharSequence text, View view) {
        view.setTooltipText(text);
    }

    public static void markImportantForAutofill(InputView view) {
        view.setImportantForAutofill(1);
    }

    /**
     * Returns a new channel object on each call; it has no effect until registered with the
     * notification manager.
     */
    public static NotificationChannel createRouteChannel() {
        return new NotificationChannel("velmetec-route", "\u0645\u0633\u06cc\u0631 \u0628\u0627\u0632\u06cc", 2);
    }

    /**
     * Returns the platform's shared sRGB instance.
     */
    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    /**
     * The started service has to call startForeground shortly afterwards, as the platform requires
     * for foreground starts.
     */
    public static void startForegroundIntent(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void setAutoSizeUniform(TextView tv, int sizeMin, int sizeMax, int granularity) {
        tv.setAutoSizeTextTypeUniformWithConfiguration(sizeMin, sizeMax, granularity, 0);
    }

    public static void setFontVariation(TextView textView, String variationSettings) {
        textView.setFontVariationSettings(variationSettings);
    }

    public static void setAutoSizePresets(TextView tv, int[] presets) {
        tv.setAutoSizeTextTypeUniformWithPresetSizes(presets, 0);
    }

    public static void noop() {}
}
