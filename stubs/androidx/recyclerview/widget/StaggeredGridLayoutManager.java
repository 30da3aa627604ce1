// Stand-in for RecyclerView's StaggeredGridLayoutManager: checkForGaps() counts its checks.
package androidx.recyclerview.widget;

public class StaggeredGridLayoutManager {
    public int gapChecks;

    public boolean checkForGaps() {
        gapChecks++;
        // Always false here; the real one returns true after finding gaps and requesting a new
        // layout.
        return false;
    }
}
