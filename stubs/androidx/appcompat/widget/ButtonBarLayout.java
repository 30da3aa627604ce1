// Stand-in for AppCompat's ButtonBarLayout: a platform LinearLayout.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.LinearLayout;

public class ButtonBarLayout extends LinearLayout {
    public ButtonBarLayout(Context context) {
        super(context);
    }
}
