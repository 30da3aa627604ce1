/*
 * Parcelable creator whose type field picks the class to rebuild: 0 is SavedInt, 1 SavedPair, 2
 * SavedArray, 3 SavedGroup, and any other value ParcelImpl. Each case reads ints in a fixed order,
 * so that order must match the order the matching class wrote them in. Booleans are stored as
 * ints, and each int array is preceded by its count.
 */
package app.ui;

import savedstate.SavedArray;
import savedstate.SavedGroup;
import savedstate.SavedPair;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class ParcelCreator implements Parcelable.Creator {
   public final int type;

   public ParcelCreator(int type) {
      this.type = type;
   }

   @Override
   public final Object createFromParcel(Parcel parcel) {
      int kind = this.type;
      switch (kind) {
         case 0:
            // value is read as the next int after whatever the SavedInt constructor consumes from
            // the parcel.
            SavedInt savedInt = new SavedInt(parcel);
            savedInt.value = parcel.readInt();
            return savedInt;
         case 1:
            SavedPair pair = new SavedPair();
            pair.first = parcel.readInt();
            pair.second = parcel.readInt();
            boolean flag;
            // Any stored value other than 1, including 0 or -1, reads as false.
            if (parcel.readInt() == 1) {
               flag = true;
            } else {
               flag = false;
            }

            pair.flag = flag;
            return pair;
         case 2:
            SavedArray array = new SavedArray();
            array.first = parcel.readInt();
            array.second = parcel.readInt();
            boolean arrayFlag;
            if (parcel.readInt() == 1) {
               arrayFlag = true;
            } else {
               arrayFlag = false;
            }

            array.flag = arrayFlag;
            int count = parcel.readInt();
            // A count of 0 or less leaves values unset and reads no array data, so the writer must
            // then have written no elements.
            if (count > 0) {
               int[] values = new int[count];
               array.values = values;
               // The array is sized from count, so the written array must have exactly count
               // elements.
               parcel.readIntArray(values);
            }

            return array;
         case 3:
            SavedGroup group = new SavedGroup();
            group.first = parcel.readInt();
            group.second = parcel.readInt();
            int valueCount = parcel.readInt();
            // valueCount is stored even when it is zero or negative, but valueArray is only
            // created for a positive count.
            group.valueCount = valueCount;
            if (valueCount > 0) {
               int[] valueArray = new int[valueCount];
               group.valueArray = valueArray;
               parcel.readIntArray(valueArray);
            }

            int itemCount = parcel.readInt();
            group.itemCount = itemCount;
            if (itemCount > 0) {
               int[] itemArray = new int[itemCount];
               group.itemArray = itemArray;
               parcel.readIntArray(itemArray);
            }

            boolean groupFlag;
            if (parcel.readInt() == 1) {
               groupFlag = true;
            } else {
               groupFlag = false;
            }

            // Three flags follow the two arrays, read in the order flagOne, flagTwo, flagThree.
            group.flagOne = groupFlag;
            if (parcel.readInt() == 1) {
               groupFlag = true;
            } else {
               groupFlag = false;
            }

            group.flagTwo = groupFlag;
            if (parcel.readInt() == 1) {
               groupFlag = true;
            } else {
               groupFlag = false;
            }

            group.flagThree = groupFlag;
            // The list is read last, with SavedArray's class loader used to resolve its elements.
            group.items = parcel.readArrayList(SavedArray.class.getClassLoader());
            return group;
         default:
            // Any type outside 0 to 3 hands the whole parcel to ParcelImpl.
            return new ParcelImpl(parcel);
      }
   }

   /**
    * Uses the same type-to-class mapping as createFromParcel, so the arrays match the objects it
    * builds.
    */
   @Override
   public final Object[] newArray(int size) {
      int kind = this.type;
      switch (kind) {
         case 0:
            return new SavedInt[size];
         case 1:
            return new SavedPair[size];
         case 2:
            return new SavedArray[size];
         case 3:
            return new SavedGroup[size];
         default:
            return new ParcelImpl[size];
      }
   }
}
