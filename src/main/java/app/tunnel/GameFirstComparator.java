/*
 * Orders app maps so entries whose isGame value is Boolean TRUE come before the rest. A missing or
 * other value counts as not a game, and two entries of the same kind compare as 0.
 */
package app.tunnel;

import java.util.Comparator;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class GameFirstComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        Boolean gameB = Intrinsics.areEqual(((Map) b).get("isGame"), Boolean.TRUE);
        Boolean gameA = Intrinsics.areEqual(((Map) a).get("isGame"), Boolean.TRUE);
        if (gameB == gameA) {
            return 0;
        }
        return gameB.compareTo(gameA);
    }
}
