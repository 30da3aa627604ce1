// Stand-in for AppCompat's action menu presenter: `j()` shows the overflow menu.
package h;

public class i_2 {
    public boolean overflowShown;

    public boolean j() {
        overflowShown = true;
        return true;
    }
}
