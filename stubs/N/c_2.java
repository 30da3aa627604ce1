// Stand-in for RecyclerView's DefaultItemAnimator: pending removals `e`, additions `f`, moves `g`,
// changes `h`, the running lists `i`, `j`, `k`, and the move and change durations `c`, `d`.
package N;

import java.util.ArrayList;

public class c_2 extends u {
    public final ArrayList e = new ArrayList(), f = new ArrayList(), g = new ArrayList(), h = new ArrayList();
    public final ArrayList i = new ArrayList(), j = new ArrayList(), k = new ArrayList();
    public long c = 250, d = 250;
}
