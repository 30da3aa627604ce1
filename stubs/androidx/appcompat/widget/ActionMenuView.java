// Stand-in for AppCompat's ActionMenuView: `x` its menu presenter.
package androidx.appcompat.widget;

public class ActionMenuView {
    public h.i_2 x;
}
