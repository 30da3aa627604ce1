// Stand-in for RecyclerView's staggered grid saved state: anchors, span offsets, span lookup,
// three flags and the full-span items.
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;

import app.ui.ParcelCreator;

import java.util.List;

public class SavedGroup implements Parcelable {
    public static final Parcelable.Creator CREATOR = new ParcelCreator(3);
    public int first;
    public int second;
    public int valueCount;
    public int[] valueArray;
    public int itemCount;
    public int[] itemArray;
    public boolean flagOne;
    public boolean flagTwo;
    public boolean flagThree;
    public List items;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(first);
        dest.writeInt(second);
        dest.writeInt(valueCount);
        if (valueCount > 0) dest.writeIntArray(valueArray);
        dest.writeInt(itemCount);
        if (itemCount > 0) dest.writeIntArray(itemArray);
        dest.writeInt(flagOne ? 1 : 0);
        dest.writeInt(flagTwo ? 1 : 0);
        dest.writeInt(flagThree ? 1 : 0);
        dest.writeList(items);
    }
}
