// Stand-in for AppCompat's popup window: a platform PopupWindow.
package widget;

import android.content.Context;
import android.widget.PopupWindow;

public class AppPopupWindow extends PopupWindow {
    public AppPopupWindow(Context context) {
        super(context);
    }
}
