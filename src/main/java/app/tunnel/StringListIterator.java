/*
 * Feeds a String list to libbox one item at a time, moving position forward on each next.
 */
package app.tunnel;

import io.nekohasekai.libbox.StringIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StringListIterator implements StringIterator {
    public int position;
    public final List<String> items;

    public StringListIterator(List<String> list) {
        this.items = list;
    }

    @Override // io.nekohasekai.libbox.StringIterator
    public final boolean hasNext() {
        return this.position < this.items.size();
    }

    @Override // io.nekohasekai.libbox.StringIterator
    public final int len() {
        // Reports the whole list size, not how many items remain.
        return this.items.size();
    }

    @Override // io.nekohasekai.libbox.StringIterator
    public final String next() {
        int i = this.position;
        this.position = i + 1;
        return this.items.get(i);
    }

    public StringListIterator(ArrayList arrayList) {
        this.position = 0;
        this.items = arrayList;
    }

    /**
     * Starts past the only element, so hasNext is false at once while len still returns 1.
     */
    public StringListIterator() {
        this.position = 1;
        this.items = Collections.singletonList(null);
    }
}
