// Stand-in for AppCompat's action menu presenter: showOverflowMenu() shows the overflow menu.
package androidx.appcompat.widget;

public class ActionMenuPresenter {
    public boolean overflowShown;

    /**
     * Always true here; AppCompat's returns false when it has no overflow menu to show or is
     * already showing it.
     */
    public boolean showOverflowMenu() {
        overflowShown = true;
        return true;
    }
}
