// Stand-in for RecyclerView's ItemAnimator.
package N;

public abstract class u {
}
