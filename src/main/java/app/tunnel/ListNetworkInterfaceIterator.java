/*
 * Gives libbox an iterator over an ArrayList of its NetworkInterface objects, advancing index on
 * each next. The second and third constructors store a TunnelItem array or a sized Object array
 * instead.
 */
package app.tunnel;

import app.data.TunnelItem;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.ArrayList;

public final class ListNetworkInterfaceIterator implements NetworkInterfaceIterator {
    public final Object items;
    public int index;

    public ListNetworkInterfaceIterator(ArrayList arrayList) {
        this.items = arrayList;
    }

    @Override // io.nekohasekai.libbox.NetworkInterfaceIterator
    public boolean hasNext() {
        // items is cast to ArrayList, so hasNext and next work only on instances built with the
        // ArrayList constructor; other instances throw ClassCastException.
        return this.index < ((ArrayList) this.items).size();
    }

    @Override // io.nekohasekai.libbox.NetworkInterfaceIterator
    public NetworkInterface next() {
        ArrayList arrayList = (ArrayList) this.items;
        int i = this.index;
        this.index = i + 1;
        // No bounds check: calling next past the end throws IndexOutOfBoundsException from the
        // list.
        return (NetworkInterface) arrayList.get(i);
    }

    public ListNetworkInterfaceIterator(int i, TunnelItem[] tunnelItemArr) {
        this.index = i;
        this.items = tunnelItemArr;
    }

    public ListNetworkInterfaceIterator(int i) {
        // A size of 0 or less is rejected before any array is allocated.
        if (i <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.items = new Object[i];
    }
}
