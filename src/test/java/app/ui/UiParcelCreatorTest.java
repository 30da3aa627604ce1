/*
 * Round-trips the saved-state Parcelables and ParcelImpl through a Parcel, then compares the
 * fields that come back. back() writes a value, rewinds, and reads it with the given CREATOR. It
 * also requires the read to stop exactly at the end of the written data, so a creator that reads
 * more or fewer values than writeToParcel wrote fails even when the checked fields match. A second
 * test writes raw ints to pin how SavedPair decodes its flag.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import androidx.versionedparcelable.ParcelImpl;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import savedstate.SavedArray;
import savedstate.SavedGroup;
import savedstate.SavedPair;

@RunWith(RobolectricTestRunner.class)
public class UiParcelCreatorTest {
    private static Object back(Parcelable state, Parcelable.Creator<?> creator) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, and the creator must start reading from 0.
        parcel.setDataPosition(0);
        Object read = creator.createFromParcel(parcel);
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return read;
    }

    /**
     * Builds a SavedArray whose second is always -1, so every array check can expect that value
     * back.
     */
    private static SavedArray array(int first, boolean flag, int[] values) {
        SavedArray a = new SavedArray();
        a.first = first;
        a.second = -1;
        a.flag = flag;
        a.values = values;
        return a;
    }

    @Test
    public void savedStatesComeBackAsWritten() {
        SavedInt savedInt = new SavedInt(AbsSavedState.EMPTY_STATE);
        savedInt.value = 42;
        assertEquals(42, ((SavedInt) back(savedInt, SavedInt.CREATOR)).value);

        SavedPair pair = new SavedPair();
        pair.first = 3;
        pair.second = -7;
        pair.flag = true;
        SavedPair pairBack = (SavedPair) back(pair, SavedPair.CREATOR);
        // Comparing as lists checks all three fields in one assertion and shows them all on
        // failure.
        assertEquals(Arrays.asList(3, -7, true), Arrays.asList(pairBack.first, pairBack.second, pairBack.flag));

        SavedArray arrayBack = (SavedArray) back(array(5, true, new int[]{1, 2, 3}), SavedArray.CREATOR);
        assertEquals(Arrays.asList(5, -1, true), Arrays.asList(arrayBack.first, arrayBack.second, arrayBack.flag));
        assertArrayEquals(new int[]{1, 2, 3}, arrayBack.values);
        // An empty values array does not come back empty: it comes back null.
        assertNull(((SavedArray) back(array(1, false, new int[0]), SavedArray.CREATOR)).values);

        SavedGroup group = new SavedGroup();
        group.first = 9;
        group.second = 8;
        // valueCount is set to match valueArray's two entries. itemCount, flagOne, flagThree and
        // itemArray are left unset and must come back as 0, false, false and null.
        group.valueCount = 2;
        group.valueArray = new int[]{4, 5};
        group.flagTwo = true;
        // The second item has a null values array, which must also come back null, as checked
        // below.
        group.items = Arrays.asList(array(6, true, new int[]{7}), array(2, false, null));
        SavedGroup groupBack = (SavedGroup) back(group, SavedGroup.CREATOR);
        assertEquals(Arrays.asList(9, 8, 2, 0, false, true, false),
                Arrays.asList(groupBack.first, groupBack.second, groupBack.valueCount, groupBack.itemCount,
                        groupBack.flagOne, groupBack.flagTwo, groupBack.flagThree));
        assertArrayEquals(new int[]{4, 5}, groupBack.valueArray);
        assertNull(groupBack.itemArray);
        // The list elements return as full SavedArray objects, with first and values included.
        SavedArray item = (SavedArray) groupBack.items.get(0);
        assertEquals(6, item.first);
        assertArrayEquals(new int[]{7}, item.values);
        assertNull(((SavedArray) groupBack.items.get(1)).values);

        // Wrapping pair in ParcelImpl and reading it back through ParcelImpl.CREATOR must restore
        // the inner object too, seen through its second field, -7.
        ParcelImpl implBack = (ParcelImpl) back(new ParcelImpl(pair), ParcelImpl.CREATOR);
        assertEquals(-7, ((SavedPair) implBack.parcel).second);
        // newArray must give an array of the creator's own type, not a plain Object[].
        assertTrue(ParcelImpl.CREATOR.newArray(2) instanceof ParcelImpl[]);
        assertTrue(SavedGroup.CREATOR.newArray(1) instanceof SavedGroup[]);
    }

    @Test
    public void onlyOneReadsAsTrue() {
        Parcel parcel = Parcel.obtain();
        // Written as first 1, second 2 and flag 2. A stored 2 must read as false, because only 1
        // means true.
        parcel.writeInt(1);
        parcel.writeInt(2);
        parcel.writeInt(2);
        parcel.setDataPosition(0);
        assertEquals(false, ((SavedPair) SavedPair.CREATOR.createFromParcel(parcel)).flag);
        parcel.recycle();
    }
}
