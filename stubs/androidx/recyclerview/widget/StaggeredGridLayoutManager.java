// Stand-in for RecyclerView's StaggeredGridLayoutManager: `J()` checks for gaps.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    public int gapChecks;

    public boolean J() {
        gapChecks++;
        return false;
    }
}
