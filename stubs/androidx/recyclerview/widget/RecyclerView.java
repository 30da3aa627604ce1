// Stand-in for RecyclerView: `I` its item animator.
package androidx.recyclerview.widget;

public class RecyclerView {
    public N.u I;
}
