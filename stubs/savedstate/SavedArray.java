// Stand-in for RecyclerView's staggered grid full-span item: position, gap direction, a flag and
// the gap per span.
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelCreator;

public class SavedArray implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ParcelCreator(2);
    public int first;
    public int second;
    public boolean flag;
    public int[] values;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeInt(second);
        dest.writeInt(flag ? 1 : 0);
        int count = values == null ? 0 : values.length;
        dest.writeInt(count);
        if (count > 0) dest.writeIntArray(values);
    }
}
