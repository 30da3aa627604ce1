// Stand-in for AppCompat's Toolbar: `f` its menu view.
package androidx.appcompat.widget;

public class Toolbar {
    public ActionMenuView f;
}
