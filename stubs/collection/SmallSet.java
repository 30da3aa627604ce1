// Stand-in for androidx.collection's small array-backed set.
package collection;

import java.util.HashSet;

public final class SmallSet<E> extends HashSet<E> {
    public SmallSet(int capacity) {
        super(capacity);
    }
}
