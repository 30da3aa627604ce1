// Stand-in for RecyclerView: its item animator.
package androidx.recyclerview.widget;

public class RecyclerView {
    /** Stand-in for RecyclerView's ItemAnimator. */
    public abstract static class ItemAnimator {
    }

    public ItemAnimator mItemAnimator;
}
