// Stand-in for RecyclerView's linear layout saved state: anchor position, anchor offset, from end.
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelCreator;

public class SavedPair implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ParcelCreator(1);
    public int first;
    public int second;
    public boolean flag;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeInt(second);
        dest.writeInt(flag ? 1 : 0);
    }
}
