// Stand-in for AndroidX's ProcessLifecycleOwner: started `f` and resumed `g` counters, pause `h`
// and stop `i` sent, `k` its registry.
package androidx.lifecycle;

public class m_2 {
    public int f;
    public int g;
    public boolean h;
    public boolean i;
    public final j_2 k = new j_2();
}
