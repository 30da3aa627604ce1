// Stand-in for Kotlin's sortedWith step of a sequence: answers the list sorted by the comparator.
package app.tunnel;

import function.Transform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class ComparatorFunction implements Transform {
    public final Comparator comparator;

    public ComparatorFunction(Comparator comparator) {
        this.comparator = comparator;
    }

    @Override
    public Object apply(Object list) {
        List sorted = new ArrayList((List) list);
        sorted.sort(comparator);
        return sorted;
    }
}
