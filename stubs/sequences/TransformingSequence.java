// Stand-in for Kotlin's sequence steps: kind 0 filter (keeps what the step answers true for),
// 2 map, 1 sort (the step gets the whole list and answers it sorted).
package sequences;

import function.Transform;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TransformingSequence implements Iterable<Object> {
    public final Iterable<?> source;
    public final Transform step;
    public final int kind;

    public TransformingSequence(Iterable<?> source, Transform step, int kind) {
        this.source = source;
        this.step = step;
        this.kind = kind;
    }

    @Override
    public Iterator<Object> iterator() {
        // The whole step runs at once whenever an iterator is asked for, unlike Kotlin's
        // sequences, which filter and map lazily, item by item.
        List<Object> out = new ArrayList<>();
        for (Object item : source) {
            if (kind == 2) out.add(step.apply(item));
            else if (kind == 1 || Boolean.TRUE.equals(step.apply(item))) out.add(item);
        }
        return kind == 1 ? ((List<Object>) step.apply(out)).iterator() : out.iterator();
    }
}
