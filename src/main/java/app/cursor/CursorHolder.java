/*
 * Mutable state that a settings observer checks before it requeries the cursor, and then marks as
 * requeried.
 */
package app.cursor;

import android.database.Cursor;

/** A cursor that is requeried on change while the holder is active. */
public class CursorHolder {
    public boolean active;
    public Cursor cursor;
    public boolean requeried;
}
