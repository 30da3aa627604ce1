// Stand-in for RecyclerView's fast scroller: its show/hide animator and animation state.
package androidx.recyclerview.widget;

import android.animation.ValueAnimator;

public class FastScroller {
    public final ValueAnimator mShowHideAnimator = ValueAnimator.ofFloat(0f, 1f);
    public int mAnimationState;
}
