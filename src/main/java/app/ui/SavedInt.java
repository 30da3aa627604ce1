/*
 * Carries one int in a view's saved state. writeToParcel writes it after the superclass fields.
 */
package app.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/** A view's saved state with one int. */
public class SavedInt extends View.BaseSavedState {
    public static final Parcelable.Creator CREATOR = new ParcelCreator(0);
    public int value;

    public SavedInt(Parcelable superState) {
        super(superState);
    }

    public SavedInt(Parcel source) {
        super(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after everything the superclass writes, so a reader must take it in that
        // same order.
        dest.writeInt(value);
    }
}
