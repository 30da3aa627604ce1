// Stand-in for AndroidX's ParcelImpl: a Parcelable wrapper of one parcelable object.
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelCreator;

public class ParcelImpl implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ParcelCreator(4);
    /**
     * AndroidX's ParcelImpl holds a VersionedParcelable, not any Parcelable.
     */
    public final Parcelable parcel;

    public ParcelImpl(Parcelable parcel) {
        this.parcel = parcel;
    }

    public ParcelImpl(Parcel in) {
        this.parcel = in.readParcelable(ParcelImpl.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(parcel, flags);
    }
}
