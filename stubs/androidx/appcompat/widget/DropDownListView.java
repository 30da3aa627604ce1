// Stand-in for AppCompat's drop-down list view: a ListView with its pending hover-resolve task.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ListView;

public class DropDownListView extends ListView {
    public Runnable mResolveHoverRunnable;

    public DropDownListView(Context context) {
        super(context);
    }

    /**
     * Updates the state even while mResolveHoverRunnable is set, unlike AppCompat's, which returns
     * early then.
     */
    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
