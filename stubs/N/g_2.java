// Stand-in for RecyclerView's fast scroller: `u` its show/hide animator, `v` the animation state.
package N;

import android.animation.ValueAnimator;

public class g_2 {
    public final ValueAnimator u = ValueAnimator.ofFloat(0f, 1f);
    public int v;
}
