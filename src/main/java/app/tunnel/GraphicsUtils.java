/*
 * Groups static one-call wrappers over Android graphics APIs: copying a Font into a builder,
 * reading the first positioned glyph's font, shaping a single space, and applying a surface
 * transaction on the next draw.
 */
package app.tunnel;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class GraphicsUtils {
    public static final Font.Builder createFontBuilder(Font font) {
        Font.Builder builder;
        builder = new Font.Builder(font);
        return builder;
    }

    public static final Font getFirstFont(PositionedGlyphs positionedGlyphs) {
        Font font;
        // Index 0 needs the shaped run to hold at least one glyph.
        font = positionedGlyphs.getFont(0);
        return font;
    }

    public static final PositionedGlyphs shapeSpace(Paint paint) {
        PositionedGlyphs shapeTextRun;
        // Shapes the single character " " with the same one-character span as context, left to
        // right, at origin 0,0.
        shapeTextRun = TextRunShaper.shapeTextRun(" ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
        return shapeTextRun;
    }

    public static final void applyTransaction(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }
}
