// Stand-in for Kotlin's Sequence.toList().
package sequences;

import java.util.ArrayList;
import java.util.List;

public final class Sequences {
    public static List toList(Iterable<?> sequence) {
        List<Object> out = new ArrayList<>();
        for (Object item : sequence) out.add(item);
        return out;
    }
}
