// Stand-in for Kotlin's Iterable.asSequence(): the first step of AppInfoLoader's sequence.
package collections;

import java.util.Iterator;

public final class IterableSequence implements Iterable<Object> {
    public final int kind;
    public final Iterable<?> source;

    public IterableSequence(int kind, Iterable<?> source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator<Object> iterator() {
        return (Iterator<Object>) source.iterator();
    }
}
