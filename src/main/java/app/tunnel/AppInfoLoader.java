/*
 * Builds the list of installed apps offered to the user and encodes app icons as PNG bytes.
 * loadInstalledApps runs the installed applications through a chain of sequence stages. The first
 * three stages check each app against its own package, the system-app rule and the INTERNET
 * permission. The next stage converts each app into a map, and the last orders the maps with games
 * first. encodePng is static and separate from that chain.
 */
package app.tunnel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import collections.IterableSequence;
import kotlin.io.CloseableKt;
import sequences.Sequences;
import sequences.TransformingSequence;

public final class AppInfoLoader {
    public final Context context;

    public AppInfoLoader(Context context) {
        this.context = context;
    }

    /**
     * showAll goes to SystemAppFilter, which decides whether system apps that were never updated
     * pass.
     */
    public List loadInstalledApps(final boolean showAll) {
        Context context = this.context;
        final PackageManager packageManager = context.getPackageManager();
        final String ownPackage = context.getPackageName();
        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(128);
        // Stages nest inside out: the innermost stage reads installedApps and the outermost
        // applies GameFirstComparator. The maps it compares are therefore the ones built by the
        // kind 1 mapper.
        return Sequences.toList(new TransformingSequence(new TransformingSequence(new TransformingSequence(new TransformingSequence(new TransformingSequence(new IterableSequence(0, installedApps), new AppFilterMapper(0, ownPackage), 0), new SystemAppFilter(showAll, this), 0), new InternetPermissionCheck(0, this, packageManager), 0), new AppFilterMapper(packageManager, this), 2), new ComparatorFunction(new GameFirstComparator()), 1));
    }

    // Scales the icon to 96x96 and encodes it as PNG.
    public static byte[] encodePng(Drawable icon) throws IOException {
        Bitmap scaled;
        // A drawable backed by a bitmap is scaled with filtering. Anything else, including a
        // bitmap drawable without a bitmap, is drawn onto a blank 96x96 ARGB bitmap.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            Bitmap source = ((BitmapDrawable) icon).getBitmap();
            scaled = Bitmap.createScaledBitmap(source, 96, 96, true);
        } else {
            scaled = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaled);
            // Setting the bounds to the full canvas makes the drawable fill the 96x96 area rather
            // than drawing with whatever bounds it had before.
            icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon.draw(canvas);
        }
        Bitmap bitmap = scaled;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bytes;
        try {
            // PNG is lossless, so the quality value 100 does not change the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            bytes = out.toByteArray();
        } catch (Throwable e) {
            // On failure the stream is closed with the original exception kept as the primary one,
            // and that exception is rethrown.
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(out, e);
            }
        }
        out.close();
        return bytes;
    }
}
