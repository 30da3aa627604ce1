// Stand-in for AppCompat's drop-down list view: a ListView, `r` its pending hover-resolve task.
package widget;

import android.content.Context;
import android.widget.ListView;

public class TunnelStateBus extends ListView {
    public Runnable r;

    public TunnelStateBus(Context context) {
        super(context);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();
    }
}
